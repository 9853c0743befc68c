package dorberix.verbtex.common.utility;

import java.io.File;

import dorberix.verbtex.domain.local.LocalProject;

/**
 * Reads and writes the files of local projects. Paths are absolute.
 */
public interface IFilesystem {
    /**
     * A project for the given folder that lists file as its document.
     */
    LocalProject getLocalProject(File projectFolder, File file);

    /**
     * The text of the file as UTF-8, or null if it can't be read.
     */
    String getText(String path);

    boolean isBibFileAvailable(File folder);

    boolean isTexFileAvailable(File folder);

    /**
     * Creates the folder projectName inside placeDir if needed. True if it exists afterwards.
     */
    boolean prepareProjectFolder(File placeDir, String projectName);

    /**
     * The text of the file; a file that is not valid UTF-8 is read as ISO-8859-1. Null if it can't
     * be read.
     */
    String readFileAsUtf8(File file);

    boolean saveText(String path, String text);

    /**
     * Deletes a file or a folder with everything in it. True if nothing is left.
     */
    boolean tryDeleteDirectory(File file);
}
