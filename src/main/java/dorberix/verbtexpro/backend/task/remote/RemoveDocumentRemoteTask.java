/*
 * Deletes one document on the remote in the background: doAsync forwards its single
 * RemoveDocumentData to IRemote.removeDocument and wraps the StatusResult in a Result.
 */
package dorberix.verbtexpro.backend.task.remote;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.RemoveDocumentData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;

public class RemoveDocumentRemoteTask
        extends BaseAsyncTask<RemoveDocumentData, StatusResult> {
    private IRemote remote;

    public RemoveDocumentRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RemoveDocumentData[] paramsArray) throws ApplicationException, ConnectException {
        // Only a one-element argument array is accepted; anything else throws ApplicationException
        // without contacting the remote.
        if(paramsArray.length != 1){
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to remove.");
        }
        RemoveDocumentData params = paramsArray[0];
        // Success or failure is left to the caller, who reads the returned status.
        StatusResult result = remote.removeDocument(params);
        return new Result<>(result);
    }
}
