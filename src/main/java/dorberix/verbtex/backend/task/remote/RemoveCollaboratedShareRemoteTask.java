/*
 * Asks for the removal of one collaborated share through the remote's removeCollaboratedShare call
 * and returns the StatusResult as it comes back. The single-argument check runs first, so a wrong
 * count never reaches the remote, and connection errors leave doAsync as ConnectException.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.RemoveCollaboratedShareData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/*
 * Removes a collaborated shared project from the remote backend.
 */
public class RemoveCollaboratedShareRemoteTask extends BaseAsyncTask<RemoveCollaboratedShareData, StatusResult> {
    /**
     * Backend client passed in through the constructor.
     */
    private IRemote remote;

    public RemoveCollaboratedShareRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RemoveCollaboratedShareData[] resources) throws ApplicationException, ConnectException {
        if (resources.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to remove collaborated share.");
        }

        RemoveCollaboratedShareData resource = resources[0];
        StatusResult result = this.remote.removeCollaboratedShare(resource);
        // A failure status is returned, not thrown.
        return new Result<>(result);
    }
}
