/*
 * Checks for exactly one AddShareData, sends it through the remote's addShare call and returns the
 * answer as a StatusResult without checking it.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.AddShareData;
import dorberix.verbtex.backend.model.AddShareResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/*
 * Shares a project on the remote backend.
 */
public class AddShareRemoteTask extends BaseAsyncTask<AddShareData, StatusResult> {
    /**
     * Backend client supplied by the caller and used for the share request.
     */
    private IRemote remote;

    public AddShareRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(AddShareData[] resources) throws ApplicationException, ConnectException {
        // Rejects an empty or multi-entry array before contacting the remote.
        if (resources.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to share.");
        }

        AddShareData resource = resources[0];
        AddShareResult result = this.remote.addShare(resource);
        // The AddShareResult travels through Result<StatusResult>, which compiles only because
        // AddShareResult is a StatusResult subtype.
        return new Result<>(result);
    }
}
