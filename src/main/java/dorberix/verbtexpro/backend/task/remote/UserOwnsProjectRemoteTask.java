/*
 * Asks the remote in the background whether the user owns a project, passing the single
 * UserOwnsProjectData to IRemote.userOwnsProject and returning its StatusResult in a Result.
 */
package dorberix.verbtexpro.backend.task.remote;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.model.UserOwnsProjectData;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;

public class UserOwnsProjectRemoteTask
        extends BaseAsyncTask<UserOwnsProjectData, StatusResult> {
    private IRemote remote;

    public UserOwnsProjectRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(UserOwnsProjectData[] paramsArray) throws ApplicationException, ConnectException {
        if(paramsArray.length != 1){
            // Anything but one argument throws ApplicationException before the remote is asked.
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to check if user owns.");
        }
        UserOwnsProjectData params = paramsArray[0];
        // The answer is carried in the returned status, which this task does not interpret.
        StatusResult result = remote.userOwnsProject(params);
        return new Result<>(result);
    }
}
