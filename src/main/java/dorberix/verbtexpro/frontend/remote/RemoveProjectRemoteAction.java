/*
 * Carries one project-removal request from RemoteProjectListActivity to the remote backend. The
 * activity is stored both as the context and as the handler for the result, together with a
 * progress message and the removal data. removeProject asks the Remote instance to remove the
 * project. A connection failure comes back as a status result instead of an exception.
 */
package dorberix.verbtexpro.frontend.remote;

import android.content.Context;
import android.util.Log;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.model.RemoveProjectData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.frontend.handler.IRemoveProjectRemoteHandler;

public class RemoveProjectRemoteAction {

	private final String TAG = "RemoveProjectRemote";

	private Context context = null;
	private IRemoveProjectRemoteHandler handler = null;
	
	private String message = null;
	private RemoveProjectData removeProjectData = null;
	
	/**
	 * The activity must implement IRemoveProjectRemoteHandler, because the same object is stored
	 * as the handler.
	 */
	public RemoveProjectRemoteAction(RemoteProjectListActivity context, String message, RemoveProjectData removeProjectData) {

		this.context = context;
		this.handler = context;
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
	 * Returns the backend's status unchanged. Only ConnectException is mapped, to
	 * STATUS_NO_INTERNET_CONNECTION.
	 */
	public StatusResult removeProject() {

		try {

			IRemote remote = Remote.getInstance(context);
			return remote.removeProject(removeProjectData);
		} catch (ConnectException e) {

			Log.i(TAG, "Could not remove project", e);
			StatusResult statusResult = new StatusResult();
			statusResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
			return statusResult;
		}
	}
}
