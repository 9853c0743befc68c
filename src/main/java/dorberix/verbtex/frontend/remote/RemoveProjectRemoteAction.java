/*
 * Carries one project removal request. The constructor takes the project list activity as both the
 * Context and the result handler. removeProject passes the stored data to Remote and turns a
 * ConnectException into a StatusResult with the no-internet status, so that failure comes back as
 * a result and not as an exception. The getters expose the context, handler and message text to
 * whoever runs the action.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Context;

import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.RemoveProjectData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.handler.IRemoveProjectRemoteHandler;

public class RemoveProjectRemoteAction {

    private static final ILogger logger = LogManager.getLogger();
    private Context context;
    private IRemoveProjectRemoteHandler handler;
    private String message;
    private RemoveProjectData removeProjectData;

    public RemoveProjectRemoteAction(RemoteProjectListActivity remoteProjectListActivity, String message,
                                     RemoveProjectData removeProjectData) {
        this.context = remoteProjectListActivity;
        this.handler = remoteProjectListActivity;
        this.message = message;
        this.removeProjectData = removeProjectData;

    }

    public Context getContext() {
        return context;
    }

    public IRemoveProjectRemoteHandler getHandler() {
        return handler;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Runs on the calling thread; only ConnectException is caught, and any other exception
     * propagates to the caller.
     */
    public StatusResult removeProject() {
        try {
            return Remote.getInstance(context).removeProject(removeProjectData);
        } catch (ConnectException e) {
            logger.info("Could not remove project: " + e.getMessage());
            StatusResult statusResult = new StatusResult();
            statusResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            return statusResult;
        }
    }
}
