/*
 * Sends one RenameProjectData through the remote's renameProject call and returns the StatusResult
 * inside a Result without checking it. A wrong argument count throws an ApplicationException
 * first.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.RenameProjectData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/*
 * Renames a project on the remote backend.
 */
public class RenameProjectRemoteTask extends BaseAsyncTask<RenameProjectData, StatusResult> {
    /**
     * Backend client supplied by the caller.
     */
    private IRemote remote;

    public RenameProjectRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(RenameProjectData[] resources) throws ApplicationException, ConnectException {
        if (resources.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to rename.");
        }

        RenameProjectData resource = resources[0];
        StatusResult result = this.remote.renameProject(resource);
        // A rejected rename shows up only in the returned status.
        return new Result<>(result);
    }
}
