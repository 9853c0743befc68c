/*
 * Registers a new account remotely and, if that succeeds, logs in at once with the same username
 * and password. Screen, message and registration data go to RegisterActionBase; register() reads
 * the inherited registerData and getContext() from it.
 */
package dorberix.verbtex.frontend.remote;

import android.util.Log;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.asynctask.RegisterActionBase;
import dorberix.verbtex.backend.model.LoginData;
import dorberix.verbtex.backend.model.RegisterData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.Constant;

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
			
			// The Remote instance is built from the application context of the screen's host
			// activity.
			IRemote remote = Remote.getInstance(getContext().getActivity().getApplicationContext());
			
			Log.i(TAG, "Register");
			StatusResult ret = remote.register(registerData);
			// A login is sent only on STATUS_OK. Its result then replaces the registration result,
			// so the caller sees the login status. Any other registration status is returned
			// unchanged.
			if (ret.status.equals(Constant.STATUS_OK)) {
				LoginData loginData = new LoginData();
				loginData.username = this.registerData.username;
				loginData.password = this.registerData.password;
				ret = remote.login(loginData); 
			}
			
			return ret;			
		} catch (ConnectException e) {
			
			// A connection failure in either the register or the login call ends here as
			// STATUS_NO_INTERNET_CONNECTION.
			Log.i(TAG, "Could not register", e);
			StatusResult statusResult = new StatusResult();
			statusResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
			return statusResult;
		}
	}	
}
