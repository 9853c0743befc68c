/*
 * Runs one remote add-share request in the background: the single AddShareData argument goes to
 * IRemote.addShare, and the reply is returned in a Result under the task's StatusResult result
 * type.
 */
package dorberix.verbtexpro.backend.task.remote;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.AddShareData;
import dorberix.verbtexpro.backend.model.AddShareResult;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;

public class AddShareRemoteTask
        extends BaseAsyncTask<AddShareData, StatusResult> {
    private IRemote remote;

    public AddShareRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(AddShareData[] paramsArray) throws ApplicationException, ConnectException {
        // Anything but exactly one argument fails with ApplicationException before the remote is
        // contacted.
        if(paramsArray.length != 1){
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to share.");
        }
        AddShareData params = paramsArray[0];
        // No status check is made here; the caller reads the status from the returned result.
        AddShareResult result = remote.addShare(params);
        return new Result<>(result);
    }
}
