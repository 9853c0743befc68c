/*
 * Deletes the file at a document's path and, when that leaves its folder empty, the folder too.
 * The outcome is reported as STATUS_OK or STATUS_NOK in a StatusResult.
 */
package dorberix.verbtex.backend.task.local;

import java.io.File;

import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.Document;

/**
 * Removes a local document.
 */
public class RemoveDocumentLocalTask extends BaseAsyncTask<Document, StatusResult>
{
    @Override
    protected Result<StatusResult> doAsync(Document[] documents) throws ApplicationException
    {
        if(documents.length != 1) throw new ApplicationException("[doAsync] Please provide exactly 1 document to remove.");

        final Document document = documents[0];
        final File file = new File(document.getName());

        // delete returns false when the file is missing or cannot be removed. That gives
        // STATUS_NOK and skips the folder cleanup.
        if(file.delete())
        {
            // Delete the parent folder if it is empty.
            final File parent = file.getParentFile();
            // Only the immediate parent folder is checked, not further ancestors.
            if(parent != null && parent.listFiles().length == 0)
            {
                // The folder's delete result is ignored, so a folder that stays behind still
                // yields STATUS_OK.
                parent.delete();
            }

            // Result.
            final StatusResult localResult = new StatusResult();
            localResult.status = Constant.STATUS_OK;
            return new Result<>(localResult);
        }

        // Result.
        final StatusResult localResult = new StatusResult();
        localResult.status = Constant.STATUS_NOK;
        return new Result<>(localResult);
    }
}
