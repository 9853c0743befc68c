/*
 * Passes a single RemoveDocumentData to the remote's removeDocument call and wraps its
 * StatusResult. The status is not checked here, and a ConnectException propagates out of doAsync.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.RemoveDocumentData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/*
 * Removes a document from a project on the remote backend.
 */
public class RemoveDocumentRemoteTask extends BaseAsyncTask<RemoveDocumentData, StatusResult> {
    /**
     * Backend client supplied by the caller.
     */
    private IRemote remote;

    public RemoveDocumentRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RemoveDocumentData[] resources) throws ApplicationException, ConnectException {
        if (resources.length != 1) {
            // An empty or multi-entry array throws before any request is made.
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to remove.");
        }

        RemoveDocumentData resource = resources[0];
        StatusResult result = this.remote.removeDocument(resource);
        return new Result<>(result);
    }
}
