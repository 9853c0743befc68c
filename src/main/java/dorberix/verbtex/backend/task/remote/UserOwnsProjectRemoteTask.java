/*
 * Forwards exactly one UserOwnsProjectData to the remote's userOwnsProject call and wraps the
 * StatusResult it returns. Whatever the remote reports comes back in that StatusResult, which is
 * not interpreted here.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.UserOwnsProjectData;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/*
 * Check ownership of a project on the remote backend.
 */
public class UserOwnsProjectRemoteTask extends BaseAsyncTask<UserOwnsProjectData, StatusResult> {
    /**
     * Backend client supplied by the caller.
     */
    private IRemote remote;

    public UserOwnsProjectRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(UserOwnsProjectData[] resources) throws ApplicationException, ConnectException {
        if (resources.length != 1) {
            // Rejects an empty or multi-entry array before any request; a ConnectException from
            // the call passes through.
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to check if user owns.");
        }

        UserOwnsProjectData resource = resources[0];
        StatusResult result = this.remote.userOwnsProject(resource);
        return new Result<>(result);
    }
}
