/*
 * Renames a project on the remote in the background: the single RenameProjectData argument is
 * passed to IRemote.renameProject, and the resulting StatusResult is wrapped in a Result.
 */
package dorberix.verbtexpro.backend.task.remote;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.RenameProjectData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;

public class RenameProjectRemoteTask
        extends BaseAsyncTask<RenameProjectData, StatusResult> {
    private IRemote remote;

    public RenameProjectRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RenameProjectData[] paramsArray) throws ApplicationException, ConnectException {
        if(paramsArray.length != 1){
            // A length other than one throws ApplicationException, so no rename request is sent.
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to rename.");
        }
        RenameProjectData params = paramsArray[0];
        // The reply's status is not checked here; callers decide how to react to it.
        StatusResult result = remote.renameProject(params);
        return new Result<>(result);
    }
}
