/*
 * Removes an owned share on the remote in the background, handing the single RemoveOwnedShareData
 * argument to IRemote.removeOwnedShare and returning the StatusResult wrapped in a Result.
 */
package dorberix.verbtexpro.backend.task.remote;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.RemoveOwnedShareData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;

public class RemoveOwnedShareRemoteTask
        extends BaseAsyncTask<RemoveOwnedShareData, StatusResult> {
    private IRemote remote;

    public RemoveOwnedShareRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RemoveOwnedShareData[] paramsArray) throws ApplicationException, ConnectException {
        // Exactly one argument is required; any other count throws ApplicationException before the
        // request is made.
        if(paramsArray.length != 1){
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to remove owned share.");
        }
        RemoveOwnedShareData params = paramsArray[0];
        // Connection failures leave doAsync as ConnectException; the status itself is returned
        // unchecked.
        StatusResult result = remote.removeOwnedShare(params);
        return new Result<>(result);
    }
}
