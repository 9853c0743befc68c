/*
 * Writes a project back to disk, first the bibliography and then each Tex or Editable document.
 * After each successful write it passes the file's path, relative to the local root folder, to the
 * cloud synchronizer when one is available. The status starts as NOK and becomes OK only after
 * every write succeeds. The first failed write returns at once, so later documents stay unsaved
 * while earlier ones remain written and already reported as modified. A lost context also returns
 * NOK before anything is written.
 */
package dorberix.verbtexpro.backend.task.local;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.ref.WeakReference;

import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.SaveDocumentResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.common.utility.IFilesystem;
import dorberix.verbtexpro.domain.Document;
import dorberix.verbtexpro.domain.DocumentType;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.service.CloudSynchronizerFactory;
import dorberix.verbtexpro.service.ISyncer;

/**
 * Filesystem Save.
 */
public class SaveProjectLocalTask extends BaseAsyncTask<ProjectBase, SaveDocumentResult> {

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
     * @param p_context    Context.
     */
    public SaveProjectLocalTask(Context p_context) {
        // setup members
        filesystem = new Filesystem(p_context);
        contextWeak = new WeakReference<Context>(p_context);
    }

    @Override
    protected Result<SaveDocumentResult> doAsync(ProjectBase[] p_project) throws ApplicationException {

        // precondition
        if (p_project.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to save.");
        }

        // cast
        ProjectBase project = p_project[0];

        SaveDocumentResult saveDocumentResult = new SaveDocumentResult();
        // NOK is the default, so every early return reports failure without setting the status
        // again.
        saveDocumentResult.status = Constant.STATUS_NOK;

        // get context
        Context context = contextWeak.get();

        // no more context?
        if (context == null) {
            // Without a context neither the root folder nor the synchronizer can be resolved, so
            // nothing is saved.
            return new Result<SaveDocumentResult>(saveDocumentResult);
        }

        // get instance
        ISyncer cloudSynchronizer = CloudSynchronizerFactory.getSynchronizer(context);

        // save bibliography
        Document bibliographyDocument = project.getBibliographyDocument();
        // A project without a bibliography skips straight to saving its document list.
        if (bibliographyDocument != null) {
            // ok
            if (filesystem.saveText(bibliographyDocument.getName(), bibliographyDocument.getText())) {
                // remember file name for calling setModified
                if (cloudSynchronizer != null) {
                    // The local root is read from shared preferences again for each saved file and
                    // is only needed when a synchronizer exists.
                    File rootLocalDir = new File(Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(context)).getAbsolutePath()
                            + File.separator + Constant.PLACE_LOCAL);
                    // The path must start with the local root plus a separator. For example, with
                    // a root of /r/local and a file /r/local/thesis/refs.bib, cutting the root
                    // length plus one leaves thesis/refs.bib.
                    cloudSynchronizer.setModified(bibliographyDocument.getName().substring(rootLocalDir.getAbsolutePath().length() + 1));
                }
            }
            // NOK
            else {
                // Setting the status again is redundant but harmless, because it is still NOK
                // here.
                saveDocumentResult.status = Constant.STATUS_NOK;
                return new Result<SaveDocumentResult>(saveDocumentResult);
            }
        }

        // save all 'tex' and 'editable' documents
        for (Document document : project.getDocumentList()) {
            // tex or editable file
            if (document.getDocumentType() == DocumentType.Tex || document.getDocumentType() == DocumentType.Editable) {
                // ok
                if (filesystem.saveText(document.getName(), document.getText())) {
                    // remember file name for calling setModified
                    if (cloudSynchronizer != null) {
                        // This is the same relative-path calculation as for the bibliography, so
                        // every document must lie under the local root.
                        File rootLocalDir = new File(Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(context)).getAbsolutePath()
                                + File.separator + Constant.PLACE_LOCAL);
                        cloudSynchronizer.setModified(document.getName().substring(rootLocalDir.getAbsolutePath().length() + 1));
                    }
                }
                // NOK
                else {
                    // Documents saved earlier in this loop, and the bibliography, stay written and
                    // stay marked as modified.
                    saveDocumentResult.status = Constant.STATUS_NOK;
                    return new Result<SaveDocumentResult>(saveDocumentResult);
                }
            }
        }

        // all ok
        saveDocumentResult.status = Constant.STATUS_OK;
        // OK is reached only after the bibliography and every Tex or Editable document were
        // written; documents of other types are skipped without a write.
        return new Result<SaveDocumentResult>(saveDocumentResult);
    }
}
