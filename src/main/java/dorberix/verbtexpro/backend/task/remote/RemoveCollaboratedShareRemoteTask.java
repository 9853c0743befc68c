/*
 * Removes a collaborated share on the remote in the background, passing the single
 * RemoveCollaboratedShareData argument to IRemote.removeCollaboratedShare and returning its
 * StatusResult wrapped in a Result.
 */
package dorberix.verbtexpro.backend.task.remote;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.RemoveCollaboratedShareData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;

public class RemoveCollaboratedShareRemoteTask
        extends BaseAsyncTask<RemoveCollaboratedShareData, StatusResult> {
    /**
     * Supplied by the caller through the constructor and used for the one call in doAsync.
     */
    private IRemote remote;

    public RemoveCollaboratedShareRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RemoveCollaboratedShareData[] paramsArray) throws ApplicationException, ConnectException {
        // Zero or several arguments fail with ApplicationException before any request.
        if(paramsArray.length != 1){
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to remove collaborated share.");
        }
        RemoveCollaboratedShareData params = paramsArray[0];
        // The status is not inspected here, so a refused removal still comes back as a normal
        // result.
        StatusResult result = remote.removeCollaboratedShare(params);
        return new Result<>(result);
    }
}
