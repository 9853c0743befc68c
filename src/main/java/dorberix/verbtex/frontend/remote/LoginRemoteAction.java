/*
 * Runs the remote login for the login tab and turns a connection failure into a status rather than
 * an exception. The constructor passes the fragment, the dialog message and the credentials to
 * LoginActionBase. login() gets the Remote from the application context and sends the inherited
 * loginData.
 */
package dorberix.verbtex.frontend.remote;

import android.util.Log;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.asynctask.LoginActionBase;
import dorberix.verbtex.backend.model.LoginData;
import dorberix.verbtex.backend.model.LoginResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.Constant;

public class LoginRemoteAction extends LoginActionBase {

	private final String TAG = "LoginRemoteAction";	
	
	public LoginRemoteAction(
			RemoteLoginActivity context,
			String message,
			LoginData loginData) {
		
		super(context, message, loginData);		
	}

	@Override
	public LoginResult login() {		
		
		try {
			
			IRemote remote = Remote.getInstance(getContext().getActivity().getApplicationContext());
			
			Log.i(TAG, "Login");
			// Any status the remote returns is passed on unchanged; only ConnectException is
			// converted here.
			LoginResult ret = remote.login(loginData);
			
			return ret;			
		} catch (ConnectException e) {
			
			Log.i(TAG, "Could not login", e);
			// The failure result has only the status set.
			LoginResult statusResult = new LoginResult();
			statusResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
			return statusResult;
		}
	}	
}
