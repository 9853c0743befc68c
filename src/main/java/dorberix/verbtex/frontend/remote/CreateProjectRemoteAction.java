/*
 * Carries one project-creation request from RemoteProjectListActivity to the remote backend. The
 * constructor stores the activity twice, as the Android context and as the handler for the result,
 * together with a progress message and the project data. createProject asks the Remote instance to
 * add the project. A connection failure comes back as a result with status
 * STATUS_NO_INTERNET_CONNECTION instead of an exception.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Context;
import android.util.Log;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.CreateProjectData;
import dorberix.verbtex.backend.model.CreateProjectResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.handler.ICreateProjectRemoteHandler;

public class CreateProjectRemoteAction {

	private final String TAG = "CreateProjectRemote";

	private Context context = null;
	private ICreateProjectRemoteHandler handler = null;
	
	private String message = null;
	private CreateProjectData createProjectData = null;
	
	/**
	 * The activity must implement ICreateProjectRemoteHandler, because the same object fills both
	 * the context and the handler fields.
	 */
	public CreateProjectRemoteAction(RemoteProjectListActivity context, String message, CreateProjectData createProjectData) {

		this.context = context;
		this.handler = context;
		this.message = message;
		this.createProjectData = createProjectData;
	}
	
	/**
	 * Runs the remote call where it is invoked and returns the result. Only ConnectException is
	 * caught.
	 */
	public CreateProjectResult createProject() {

		try {

			IRemote remote = Remote.getInstance(context);
			return remote.addProject(createProjectData);
		} catch (ConnectException e) {

			Log.i(TAG, "Could not create project", e);
			CreateProjectResult createProjectResult = new CreateProjectResult();
			createProjectResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
			return createProjectResult;
		}
	}
	
	public Context getContext() {

		return context;
	}
	public ICreateProjectRemoteHandler getHandler() {

		return handler;
	}
	
	public String getMessage() {

		return message;
	}
}
