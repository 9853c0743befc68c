/*
 * Copies a directory tree file by file and writes byte arrays to files. copyFiles checks that both
 * folders exist and hands off to copyDirectory, which prepares the destination and passes it to
 * copyDirectoryImpl to walk the children. Subfolders go back through copyDirectory, and files go
 * to copySingleFile, which copies them with FileChannel.transferTo. An ApplicationException from
 * any file unwinds the whole recursion and leaves the rest uncopied, but copyFiles only logs it,
 * and write likewise logs its failures and returns normally.
 */
package dorberix.verbtex.common.utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

/**
 * Holds only static helpers and the shared logger, with no per-instance state.
 */
public class FileUtility {

    private final static ILogger logger = LogManager.getLogger();

    /**
     * Copies a directory and all its files and underlying folders from the source to the destination.
     * @param sourceDir the source folder
     * @param destDir   the destination folder
     * @throws ApplicationException
     */
    private static void copyDirectory(File sourceDir, File destDir) throws ApplicationException {
        // The destination is created with any missing parents before the source is checked, so a
        // missing source still leaves an empty destination folder behind.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        if (!sourceDir.exists()) {
            throw new ApplicationException("[copyDirectory] sourceDir does not exist.");
        }

        // Runs after the existence checks, so it catches paths that exist as plain files.
        if (sourceDir.isFile() || destDir.isFile()) {
            throw new ApplicationException("[copyDirectory] Either sourceDir or destDir is not a directory");
        }

        copyDirectoryImpl(sourceDir, destDir);
    }


    /**
     * Helper function.
     * @param source    the source folder
     * @param dest      the destination folder
     * @throws ApplicationException
     */
    private static void copyDirectoryImpl(File source, File dest) throws ApplicationException {
        File[] children = source.listFiles();

        // listFiles returns null when the path cannot be listed; this is only logged, so an
        // unreadable folder is skipped instead of stopping the copy.
        if (children == null) {
            logger.warn("[copyDirectoryImpl] Can't access folder: " + source + ".");
        }

        if (children != null && children.length > 0) {
            for (File sourceChild : children) {
                if (sourceChild.isDirectory()) {
                    File destChild = new File(dest, sourceChild.getName());
                    // Creating the child here lets a subfolder with no children still appear at
                    // the destination.
                    destChild.mkdir();
                    copyDirectory(sourceChild, destChild);
                }
                else {
                    File destChild = new File(dest, sourceChild.getName());
                    copySingleFile(sourceChild, destChild);
                }
            }
        }
    }

    /**
     * Copies files or directories from a source to a destination directory.
     *
     * @param source
     * @param destination
     */
    public static void copyFiles(File source, File destination) {
        if (source == null || !source.exists() || destination == null || !destination.exists()) {
            logger.error("[copyFiles] Invalid folders: " + source + ", " + destination + ".");
        } else {
            try {
                copyDirectory(source, destination);
            } catch (Exception ex) {
                logger.error(ex, "[copyFiles] Could not copy file: " + ex.getMessage());
            }
        }
    }


    /**
     * Tries to copy a file from the source to the destination.
     *
     * @param source
     * @param destination
     * @throws ApplicationException
     */
    private static void copySingleFile(File source, File destination) throws ApplicationException {
        // A failed createNewFile is only logged; the FileOutputStream below creates or truncates
        // the file itself, and its failure is what raises the exception.
        if (!destination.exists()) {
            try {
                destination.createNewFile();
            }
            catch (IOException ex) {
                logger.error("[copySingleFile] Could not create new file.");
            }
        }

        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(destination).getChannel();
            // Copies src.size() bytes starting at position 0 into an output that FileOutputStream
            // opened truncated, so an existing destination file is replaced.
            src.transferTo(0, src.size(), dst);
        }
        catch (Exception ex) {
            throw new ApplicationException("[copySingleFile] Could not copy file.");
        }
        finally {
            // Each channel is closed in its own try block, so a failure closing the source still
            // lets the destination close.
            if (src != null) {
                try {
                    src.close();
                }
                catch (IOException ex) {
                    logger.error("[copySingleFile] Could not close source.");
                }
            }
            if (dst != null) {
                try {
                    dst.close();
                }
                catch (IOException ex) {
                    logger.error("[copySingleFile] Could not close destination.");
                }
            }
        }
    }

    public static void write(File file, byte[] data) {
        // A null file or null data returns without writing anything; an empty array still creates
        // or truncates the file to zero bytes.
        if (file == null || data == null)
            return;

        logger.debug("[write] Write " + data.length + " to " + file.getAbsolutePath());
        // try-with-resources flushes the buffer and closes the stream on exit, and any exception
        // is logged and not rethrown.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file))) {
            output.write(data);
        } catch(Exception ex) {
            logger.error("[write] Can't write file");
        }
    }
}
