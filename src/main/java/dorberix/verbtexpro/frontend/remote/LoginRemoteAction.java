package dorberix.verbtexpro.frontend.remote;

import android.util.Log;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.asynctask.LoginActionBase;
import dorberix.verbtexpro.backend.model.LoginData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.model.UserResult;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.system.SystemInformation;
import dorberix.verbtexpro.common.utility.Constant;

public class LoginRemoteAction extends LoginActionBase {

	private final String TAG = "LoginRemoteAction";	
	
	public LoginRemoteAction(
			RemoteLoginActivity context,
			String message,
			LoginData loginData) {
		
		super(context, message, loginData);		
	}

	@Override
	public StatusResult login() {		
		
		try {
			
			IRemote remote = Remote.getInstance(getContext().getActivity().getApplicationContext());
			
			Log.i(TAG, "Login");
			StatusResult ret = remote.login(loginData);
			
			// Read maximum allowed number of projects and documents after successful login
			UserResult userResult = remote.queryUser();
			// The limit and last login name are recorded only when the user query succeeds; a
			// failed query leaves the returned login status unchanged.
			if (userResult.status.equals(Constant.STATUS_OK)) {
				SystemInformation.getInstance().setLastLoginName(loginData.username);
				// Only accounts without a paid-until value get a limit; both null and an empty
				// string count as unpaid.
				if((userResult.payedUntil == null) || (userResult.payedUntil.length() == 0)) {
					Log.d(TAG, "Project and document limit: " + userResult.limit);
					SystemInformation.getInstance().setLimit(Integer.parseInt(userResult.limit));
				}
			}
			
			return ret;			
		} catch (ConnectException e) {
			
			Log.i(TAG, "Could not login", e);
			// The failure result is a UserResult returned through the StatusResult type, with only
			// the status set.
			UserResult statusResult = new UserResult();
			statusResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
			return statusResult;
		}
	}	
}
