package dorberix.verbtexpro.backend.task.local;

import java.io.File;

import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.domain.Document;

/**
 * Remove a local document and, if it was the last file in its directory, remove the folder.</br>
 * <b>Input:</b>
 * <ol>
 * <li>{@link Document} to remove.
 * </ol>
 * </br>
 * <b>Output:</b>
 * <ol>
 * <li>Status value.
 * </ol>
 * */
public class RemoveDocumentLocalTask extends BaseAsyncTask<Document, StatusResult> {

    @Override
    protected Result<StatusResult> doAsync(Document[] p_args) throws ApplicationException {
        // precondition
        if (p_args.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to remove.");
        }

        // cast
        Document document = p_args[0];

        // remove file
        File file = new File(document.getName());
        // getName() is used as the full path. delete returns false when the file is missing or
        // cannot be removed, which yields NOK.
        if (file.delete()) {

            // retrieve directory
            File directory = file.getParentFile();

            // only if not root
            if (directory != null) {

                // if folder is empty now ...
                if (directory.listFiles().length == 0) {
                    // ... then delete the folder
                    directory.delete();
                }
            }

            // OK depends only on the file deletion. The parent folder, which may be the project
            // folder, is removed only when left empty.
            StatusResult removeDocumentLocalResult = new StatusResult();
            removeDocumentLocalResult.status = Constant.STATUS_OK;
            return new Result<StatusResult>(removeDocumentLocalResult);
        }

        // not ok
        StatusResult removeDocumentLocalResult = new StatusResult();
        removeDocumentLocalResult.status = Constant.STATUS_NOK;
        return new Result<StatusResult>(removeDocumentLocalResult);
    }
}
