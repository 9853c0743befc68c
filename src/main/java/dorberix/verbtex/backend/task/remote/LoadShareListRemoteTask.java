/*
 * Sends exactly one ShareListData through the remote's loadShareList call and wraps the
 * ShareListResult it returns. No status is checked here, and connection failures come out as
 * ConnectException.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.ShareListData;
import dorberix.verbtex.backend.model.ShareListResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/*
 * Loads a share list of a project on the remote backend.
 */
public class LoadShareListRemoteTask extends BaseAsyncTask<ShareListData, ShareListResult> {
    /**
     * Backend client supplied by the caller for the request.
     */
    private IRemote remote;

    public LoadShareListRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<ShareListResult> doAsync(ShareListData[] resources) throws ApplicationException, ConnectException {
        // An empty or multi-entry array is rejected before the remote is called.
        if (resources.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 share list data.");
        }

        ShareListData resource = resources[0];
        ShareListResult result = this.remote.loadShareList(resource);
        return new Result<>(result);
    }
}
