/*
 * Fetches one share list in the background: the single ShareListData goes to
 * IRemote.loadShareList, and its ShareListResult is returned in a Result unchanged.
 */
package dorberix.verbtexpro.backend.task.remote;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.ShareListData;
import dorberix.verbtexpro.backend.model.ShareListResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;

public class LoadShareListRemoteTask
        extends BaseAsyncTask<ShareListData, ShareListResult> {
    private IRemote remote;

    public LoadShareListRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<ShareListResult> doAsync(ShareListData[] paramsArray) throws ApplicationException, ConnectException {
        // Exactly one argument is required; otherwise ApplicationException is thrown and the
        // remote is never called.
        if(paramsArray.length != 1){
            throw new ApplicationException("[doAsync] Please provide exactly 1 share list data.");
        }
        ShareListData params = paramsArray[0];
        // ConnectException from the remote is declared, not caught, so it propagates out of
        // doAsync.
        ShareListResult result = remote.loadShareList(params);
        return new Result<>(result);
    }
}
