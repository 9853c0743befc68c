package dorberix.verbtex.backend.task.local;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Vector;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.ProjectNameComparator;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.service.GitService;

/**
 * Get projects from local storage.
 */
public class GetProjectListLocalTask extends BaseAsyncTask<Void, Vector<ProjectBase>>
{
    /**
     * Weak reference to the application context to read files.
     */
    private final WeakReference<Context> contextWeak;

    /**
     * File system.
     */
    private final IFilesystem filesystem;

    /**
     * Logger to log errors and infos.
     */
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Local Storage Projects.
     * @param context Context to read files.
     */
    public GetProjectListLocalTask(Context context)
    {
        super();

        contextWeak = new WeakReference<>(context);

        // Set filesystem.
        filesystem = new Filesystem(context);
    }

    /**
     * Search in the project for different types of data and afterwards add the files
     * to the project metadata.
     * @param projectBase Project base to add metadata to.
     * @param folder Folder to search in.
     * @param offset Path including sub structure for prefix.
     * @param depth Current directory depth.
     */
    private void getMetaInformation(ProjectBase projectBase, File folder, String offset, int depth)
    {
        // Guard against null reference.
        if(folder == null) return;

        // Limit the recursion depth.
        if(depth > 10) return;

        // listFiles returns null for a non-directory or on an I/O error, and that folder is then
        // skipped silently.
        final File[] files = folder.listFiles();
        if(files == null) return;

        for(final File file : files)
        {
            if(file.isDirectory())
            {
                // Search recursively but ignore some folders.
                if(!Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(file.getName()))
                {
                    // Ignored folders are matched by exact name at every depth. The offset grows
                    // by the folder name and separator, e.g. "img" plus separator, so entries stay
                    // relative to the project root.
                    getMetaInformation(projectBase, file, offset + file.getName() + Constant.CHARACTER_SEPARATOR, depth + 1);
                }
            }
            else if(file.isFile())
            {
                // Add .tex and .bib files as meta documents, the others as meta resources except the project PDFs.
                if(file.getName().toLowerCase().endsWith(Constant.DOCUMENT_TEX) || file.getName().toLowerCase().endsWith(Constant.DOCUMENT_BIB))
                {
                    // Documents are matched by lowercased suffix, so "Main.TEX" counts.
                    projectBase.addMetaDocument(offset + file.getName());
                }
                else if((file.getName().startsWith(projectBase.getName() + "_") && file.getName().endsWith(Constant.SUFFIX_PDF)) || file.getName().equals(projectBase.getName() + Constant.SUFFIX_PDF))
                {
                    // Do not add {name}_{suffix}.pdf or {name}.pdf.
                }
                else
                {
                    // The PDF exclusion above compares case-sensitively, so a "Name.PDF" output is
                    // listed as a resource.
                    projectBase.addMetaResource(offset + file.getName());
                }
            }
        }
    }

    /**
     * Each directory under appDir/PLACE_LOCAL is one project. Plain files there are ignored. The
     * context only has to be alive; paths come from the application context.
     */
    @Override
    protected Result<Vector<ProjectBase>> doAsync(Void[] voids) throws ApplicationException
    {
        // Make sure that context has been set.
        if(contextWeak.get() == null) throw new ApplicationException("[doAsync] Context is not set.");

        final File file = AppFile.getAppDir(VerbTexApplication.getAppContext());
        if(file == null) throw new ApplicationException("[doAsync] File can't be read.");

        final Vector<ProjectBase> projectBases = new Vector<>();

        // Find all available projects and create sub elements of this project.
        final File root = new File(file.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);

        // A missing root folder fails the task instead of yielding an empty list.
        if(!root.isDirectory())
            throw new ApplicationException("[doAsync] Root folder is not a folder.");

        final File[] folders = root.listFiles();

        if(folders == null) throw new ApplicationException("[doAsync] Root folder is not readable.");

        for(final File folder : folders)
        {
            if (folder.isDirectory())
            {
                // Check for .tex and .bib files.
                final boolean texFileExist = filesystem.isTexFileAvailable(folder);
                filesystem.isBibFileAvailable(folder);

                // Local projects carry no id, so -1 is used.
                final ProjectBase projectBase = new LocalProject(-1, folder);

                // Git or pure folder storage.
                final GitService gitService = Injector.inject(GitService.class);
                projectBase.setGit(gitService.exists(folder));

                // Projects without a .tex file are still listed, but marked invalid below.
                projectBases.add(projectBase);

                // Auto complete meta information about the project.
                getMetaInformation(projectBase, folder, "", 0);

                // Validity of project.
                if(texFileExist)
                {
                    // Mark as valid project. Pre-condition for compilation.
                    projectBase.setValid(true);
                }
                else
                {
                    // Mark project as invalid. Pre-conditions are not fulfilled.
                    projectBase.setValid(false);
                    logger.warn("[doAsync] Required .tex file are not available. Ignore it: " + folder.getAbsolutePath());
                }
            }
        }

        // Sort project bases.
        projectBases.sort(new ProjectNameComparator());

        // Projects are returned sorted by ProjectNameComparator, not in directory listing order.
        return new Result<>(projectBases);
    }
}
