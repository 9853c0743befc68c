/*
 * Removes one owned share by handing a single RemoveOwnedShareData to the remote's
 * removeOwnedShare call. The StatusResult comes back wrapped but unchecked, and connection
 * failures leave doAsync as ConnectException.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.RemoveOwnedShareData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/*
 * Removes an owned share from a shared project on the remote backend.
 */
public class RemoveOwnedShareRemoteTask extends BaseAsyncTask<RemoveOwnedShareData, StatusResult> {
    /**
     * Backend client supplied by the caller.
     */
    private IRemote remote;

    public RemoveOwnedShareRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RemoveOwnedShareData[] resources) throws ApplicationException, ConnectException {
        if (resources.length != 1) {
            // Fails at once on an empty or multi-entry array, before contacting the remote.
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to remove owned share.");
        }

        RemoveOwnedShareData resource = resources[0];
        StatusResult result = this.remote.removeOwnedShare(resource);
        return new Result<>(result);
    }
}
