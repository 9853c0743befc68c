package dorberix.verbtexpro.frontend.remote;

import android.util.Log;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.asynctask.RegisterActionBase;
import dorberix.verbtexpro.backend.model.LoginData;
import dorberix.verbtexpro.backend.model.RegisterData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.model.UserResult;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.system.SystemInformation;
import dorberix.verbtexpro.common.utility.Constant;

public class RegisterRemoteAction extends RegisterActionBase {

	private final String TAG = "RegisterRemoteAction";	
	
	public RegisterRemoteAction(
			RemoteRegisterActivity context,
			String message,
			RegisterData registerData) {
		
		super(context, message, registerData);		
	}

	@Override
	public StatusResult register() {		
		
		try {
			
			IRemote remote = Remote.getInstance(getContext().getActivity().getApplicationContext());
			
			Log.i(TAG, "Register");
			StatusResult ret = remote.register(registerData);
			// After a successful registration, the same credentials are used to log in. The login
			// status replaces ret, so the caller sees the login outcome rather than the
			// registration one.
			if (ret.status.equals(Constant.STATUS_OK)) {
				LoginData loginData = new LoginData();
				loginData.username = this.registerData.username;
				loginData.password = this.registerData.password;
				ret = remote.login(loginData); 

				// Read maximum allowed number of projects and documents after successful login
				UserResult userResult = remote.queryUser();
				// This mirrors the login path: the limit is set only for accounts without a
				// paid-until value, and a failed user query does not change the returned status.
				if (userResult.status.equals(Constant.STATUS_OK)) {
					SystemInformation.getInstance().setLastLoginName(loginData.username);
					if((userResult.payedUntil == null) || (userResult.payedUntil.length() == 0)) {
						Log.d(TAG, "Project and document limit: " + userResult.limit);
						SystemInformation.getInstance().setLimit(Integer.parseInt(userResult.limit));
					}
				}
			}
			
			return ret;			
		} catch (ConnectException e) {
			
			Log.i(TAG, "Could not register", e);
			// A connection failure at any step, including the follow-up login, reports only the
			// no-connection status.
			StatusResult statusResult = new StatusResult();
			statusResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
			return statusResult;
		}
	}	
}
