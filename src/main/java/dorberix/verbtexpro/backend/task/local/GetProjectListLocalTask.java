package dorberix.verbtexpro.backend.task.local;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Vector;

import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.filefilter.ResourceFileFilter;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.common.utility.IFilesystem;
import dorberix.verbtexpro.common.utility.ProjectNameComparator;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.domain.local.LocalProject;

/**
 * Get the list of all projects and their files and return it.<br/>
 * <br/>
 * <b>Input:</b>
 * <ol>
 * <li>Nothing.
 * </ol>
 * <br/>
 * <b>Output:</b>
 * <ol>
 * <li>Vector of ProjectBase objects.<br/>
 * <b>Caution:</b> Shallow project objects. Content must be retrieved separately.
 * </ol>
 */
public class GetProjectListLocalTask extends BaseAsyncTask<Void, Vector<ProjectBase>> {

    private final String TAG = "GetProjectListTask";
    /**
     * Maximum depth in directory structure to traverse.
     */
    private final int MAX_DEPTH = 10;
    /**
     * Filesystem reference.
     */
    private IFilesystem filesystem;
    /**
     * Context reference.
     */
    private WeakReference<Context> contextWeak;

    /**
     * Constructor.
     *
     * @param pContext    Context.
     */
    public GetProjectListLocalTask(Context pContext) {
        contextWeak = new WeakReference<>(pContext);

        // setup members
        filesystem = new Filesystem(pContext);
    }

    /**
     * Collect all documents and resource files of a project as meta information.
     *
     * @param projectBase    Project base instance.
     * @param documentFile   File to start.
     * @param relativePath   Relative path of the documentFile.
     * @param depth          Depth.
     */
    private void getMetaInformation(ProjectBase projectBase, File documentFile, String relativePath, int depth) {
        // A null start ends the walk silently.
        if (documentFile == null) {
            return;
        }

        // no walk above MAX_DEPTH
        if (depth > MAX_DEPTH) {
            // The project folder is depth 0. A folder at depth 11 is not listed, so files at most
            // ten folders deep are collected.
            return;
        }

        // next directory entry
        File[] listFiles = documentFile.listFiles();

        // not a folder
        if (listFiles == null) {
            // listFiles returns null for a non-directory or on an I/O error.
            return;
        }

        for (File file : listFiles) {
            // directory, walk on
            if (file.isDirectory()) {
                // Incrementing and decrementing around the call leaves depth unchanged for the
                // remaining siblings.
                depth++;
                // relativePath accumulates folder names, each followed by CHARACTER_SEPARATOR,
                // e.g. "img" + separator + "a.png".
                getMetaInformation(projectBase, file, relativePath + file.getName() +
                        Constant.CHARACTER_SEPARATOR, depth);
                depth--;
            }
            // file
            else if (file.isFile()) {
                // Extensions match case-insensitively. .tex and .bib files are documents. Other
                // files count as resources only with a listed extension and when they are not the
                // project PDF.
                if (file.getName().toLowerCase().endsWith(Constant.DOCUMENT_TEX) ||
                        file.getName().toLowerCase().endsWith(Constant.DOCUMENT_BIB)) {
                    projectBase.addMetaDocument(relativePath + file.getName());
                }
                // document within resource directory
                else {
                    // find in list of ok filetypes
                    for (String okFileExtension : ResourceFileFilter.okFileExtensions) {
                        // ignore project PDF
                        if (file.getName().toLowerCase().endsWith(okFileExtension) &&
                                !file.getName().equals(projectBase.getName() + Constant.SUFFIX_PDF)) {
                            // add meta resource
                            projectBase.addMetaResource(relativePath + file.getName());

                            // stop processing
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected Result<Vector<ProjectBase>> doAsync(Void[] p_null) throws ApplicationException {
        // preparation
        Context context = contextWeak.get();
        if (context == null) {
            // The context is needed to read the root folder from the preferences.
            throw new ApplicationException("[doAsync] Context is not set.");
        }

        // return list
        Vector<ProjectBase> projects = new Vector<ProjectBase>();

        // synchronization root folder
        File rootFolder = Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(context));
        if (rootFolder == null) {
            // Without a configured root folder no project list can be built.
            throw new ApplicationException("[doAsync] Root folder is not set.");
        }

        // local root directory
        File rootLocalDir = new File(rootFolder.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
        if (!rootLocalDir.isDirectory()) {
            // A missing or non-directory local folder is an error, not an empty list.
            throw new ApplicationException("[doAsync] Root folder is not a folder.");
        }

        // get first level of directories
        File[] projectDirectories = rootLocalDir.listFiles();

        // root folder not readable
        if (projectDirectories == null) {
            // listFiles returns null when the folder cannot be read.
            throw new ApplicationException("[doAsync] Root folder is not readable.");
        }

        // analyze all available files and make them local-available
        for (File dir : projectDirectories) {
            // only check first level
            if (dir.isDirectory()) {
                // check if there is at least one .tex file
                boolean containsTex = filesystem.isTexFileAvailable(dir);
                // check if there is at least one bibliography file
                boolean containsBib = (filesystem.getBibFile(dir) != null);

                // create a new bibliography file, if none is available
                if (!containsBib) {
                    // A missing bibliography is created as an empty default file so the folder can
                    // qualify. This also happens for folders without a .tex file, which are then
                    // skipped but keep the new file.
                    File newBib = new File(dir.getAbsolutePath() + File.separator + Constant.DOCUMENT_BIB_DEFAULT_FILENAME);
                    try {
                        // An IOException leaves containsBib false, so the folder is skipped.
                        containsBib = newBib.createNewFile();
                    }
                    catch(IOException e) {
                        // ignore
                    }
                }

                // .tex and .bib file available?
                if (containsTex && containsBib) {
                    // create project from that directory
                    LocalProject localProject = new LocalProject(-1, dir);
                    projects.add(localProject);

                    // recursive into resources part (images, ...)
                    getMetaInformation(localProject, dir, "", 0);
                } else {
                    // A folder that does not qualify is skipped, not treated as an error.
                    Log.w(TAG, "[doAsync] Required .tex and .bib files are not available. Ignore it.");
                }
            }
        }

        // sort by project name
        Collections.sort(projects, new ProjectNameComparator());

        // The returned projects are shallow, holding only meta names. Content is loaded
        // separately.
        return new Result<Vector<ProjectBase>>(projects);
    }
}
