package dorberix.verbtex.backend.task.local;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.service.CloudSynchronizerFactory;
import dorberix.verbtex.service.ISyncer;

/**
 * Save the documents of a project to local storage.
 */
public class SaveProjectLocalTask extends BaseAsyncTask<ProjectBase, SaveResult>
{
    /**
     * Logger to log infos and errors.
     */
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Filesystem to get and write content to files.
     */
    private final IFilesystem filesystem;

    /**
     * Weak reference to context, needed for cloud connection.
     */
    private final WeakReference<Context> contextWeak;

    /**
     * Constructor.
     * @param context Application context.
     */
    public SaveProjectLocalTask(Context context)
    {
        super();

        filesystem = new Filesystem(context);
        contextWeak = new WeakReference<>(context);
    }

    /**
     * The status starts as NOK, so a missing context returns NOK without writing anything.
     */
    @Override
    protected Result<SaveResult> doAsync(ProjectBase[] projects) throws ApplicationException
    {
        if(projects.length != 1) throw new ApplicationException("[doAsync] Please provide exactly 1 project to save.");

        final ProjectBase project = projects[0];

        // Provide status.
        final SaveResult saveResult = new SaveResult();
        saveResult.status = Constant.STATUS_NOK;

        final Context context = contextWeak.get();
        if(context == null)
            return new Result<>(saveResult);

        // The synchronizer may be null. Files are then saved but not marked as modified.
        final ISyncer synchronizer = CloudSynchronizerFactory.getSynchronizer(context);

        // Save changes.
        for(Document document : project.getDocuments())
        {
            // Only save .tex, .bib, .cls and .sty documents.
            if(document.getName().endsWith(Constant.DOCUMENT_TEX) || document.getName().endsWith(Constant.DOCUMENT_BIB) ||
               document.getName().endsWith(Constant.SUFFIX_CLS) || document.getName().endsWith(Constant.SUFFIX_STY))
            {
                // The first failed write stops the loop. Earlier documents stay written and
                // marked, later ones are untouched.
                if(!filesystem.saveText(document.getName(), document.getText()))
                {
                    saveResult.status = Constant.STATUS_NOK;
                    return new Result<>(saveResult);
                }
                else
                {
                    // This is the local path relative to the projects root. Strip absolute path (and the first separator).
                    final File file = AppFile.getAppDir(VerbTexApplication.getAppContext());
                    // Without an app directory or a synchronizer the file is saved but not marked.
                    if(file != null && synchronizer != null)
                    {
                        // The document path must start with this root. With root "/a/r" and
                        // document "/a/r/p/main.tex", substring(5) gives "p/main.tex".
                        final File root = new File(file.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);

                        // Mark file as being modified.
                        synchronizer.setModified(document.getName().substring(root.getAbsolutePath().length() + 1));
                    }

                }
            }
            else
            {
                // We do not need to save documents like PDF, PNG, ...
                logger.info("[doAsync] Ignore file: " + document.getName() + " for saving");
            }
        }

        // OK only when every eligible document was written.
        saveResult.status = Constant.STATUS_OK;
        return new Result<>(saveResult);
    }
}
