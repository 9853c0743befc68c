/*
 * Login screen for the remote service, with a remember-me option kept in the default shared
 * preferences. onActivityCreated wires the login button and the checkbox, then fills the fields
 * from saved credentials. A click builds LoginData from the fields and runs a LoginTask with a
 * LoginRemoteAction. handleLogin, the ILoginHandler callback, gets the result: on STATUS_OK it
 * saves or clears the remembered credentials and opens RemoteProjectListActivity, and otherwise it
 * shows a toast. Passwords are stored encrypted and Base64-encoded under the keys ending in Enc.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.asynctask.LoginTask;
import dorberix.verbtex.backend.model.LoginData;
import dorberix.verbtex.backend.model.LoginResult;
import dorberix.verbtex.common.encryption.Encryption;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.handler.ILoginHandler;

public class RemoteLoginActivity extends Fragment implements ILoginHandler {

	private final String TAG = "RemoteLoginActivity";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.login, container, false);
	}
	
	
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The checkbox listener is registered before the fields are filled. If a failed decryption
		// unticks the box, the listener fires and unsetRememberMe clears every stored key.
		setLoginBtnEventHandler();
		setRememberBeCheckboxHandler();
		
		fillRememberMeFields();
	}
	
	/**
	 * The encrypted pair is used only when both Enc keys exist. Otherwise the plain
	 * prefRememberMeUsername and prefRememberMePassword keys are read, defaulting to the
	 * empty-string constant. If the remember-me flag is false, the fields are left untouched.
	 */
	private void fillRememberMeFields() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean rememberMe = prefs.getBoolean("prefRememberMe", false);

		View view = getView();
		if (view == null) {
			return;
		}
		CheckBox cbRememberMe = ((CheckBox)view.findViewById(R.id.cbRememberMe));
		
		if(rememberMe) {
			cbRememberMe.setChecked(true);
			String user = null, pass = null;
			
			String userEnc = prefs.getString("prefRememberMeUsernameEnc", null);
			String passEnc = prefs.getString("prefRememberMePasswordEnc", null);
			
			if(userEnc != null && passEnc != null) {
				try {
					Encryption enc = new Encryption(getContext());
					// The stored text is Base64-decoded first and then decrypted, the reverse of
					// the order in setRememberMe.
					byte[] passFinal = enc.decrypt(Base64.decode(passEnc, Base64.DEFAULT));

					pass = new String(passFinal);
					user = userEnc;
					
					Log.i(TAG, "Successfully loaded password from secure storage.");
				} catch(Exception e) {
					Log.e(TAG, "Could not load password.", e);
					cbRememberMe.setChecked(false);
				}
			} else {
				user = prefs.getString("prefRememberMeUsername", Constant.CHARACTER_EMPTY);
				pass = prefs.getString("prefRememberMePassword", Constant.CHARACTER_EMPTY);
			}
			
			((EditText)getView().findViewById(R.id.tfUsername)).setText(user);
			((EditText)getView().findViewById(R.id.tfPassword)).setText(pass);
		}
	}

	/**
	 * If the view is not yet available, no listener is set and the button does nothing.
	 */
	private void setLoginBtnEventHandler() {

		View view = getView();
		if (view == null)
			return;
		Button btnLogin = ((Button)view.findViewById(R.id.btnLogin));
		btnLogin.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				LoginData loginData = new LoginData();
				// The fields are read at click time, so edits made after setup are included.
				loginData.username = ((EditText)getView().findViewById(R.id.tfUsername)).getText().toString();
				loginData.password = ((EditText)getView().findViewById(R.id.tfPassword)).getText().toString();
				
				LoginRemoteAction action = new LoginRemoteAction(RemoteLoginActivity.this,
						getResources().getString(R.string.dialogLoggingIn),
						loginData);
				LoginTask task = new LoginTask(action);
				task.execute();
			}
		});
	}

	/**
	 * STATUS_OK stores or clears the credentials according to the checkbox, skipping that step if
	 * the view is gone, and then starts the project list without a toast. A null status, a missing
	 * field, invalid credentials and an inactive account each have their own message. Any other
	 * status, including STATUS_NO_INTERNET_CONNECTION, shows the no-connection message.
	 */
	public void handleLogin(LoginResult ret) {

		Log.d(TAG, "Login status: " + ret.status);
		FragmentActivity activity = null;
				
		int errMessage = -1;
		
		if (ret.status == null) {
			activity = getActivity();
			errMessage = R.string.couldNotLogin;
		} else {
			if (ret.status.equals(Constant.STATUS_OK)) {
				
				if(getView() != null) {
					boolean isRememberMe = ((CheckBox)getView().findViewById(R.id.cbRememberMe)).isChecked();
					
					if(isRememberMe) {
						String user = ((EditText)getView().findViewById(R.id.tfUsername)).getText().toString();
						String pass = ((EditText)getView().findViewById(R.id.tfPassword)).getText().toString();

						setRememberMe(user, pass);
					} else {
						unsetRememberMe();
					}
				}
				
				Intent myIntent = new Intent(getActivity(), RemoteProjectListActivity.class);
				startActivity(myIntent);

				return;
			} else if (ret.status.equals(Constant.STATUS_LOGIN_MISSING_FIELD)) {
				
				activity = getActivity();
				errMessage = R.string.pleaseFillUsernameAndPassword;
			} else if (ret.status.equals(Constant.STATUS_LOGIN_INVALID_CREDENTIALS)) {
				
				activity = getActivity();
				errMessage = R.string.invalidUsernameAndOrPassword;
			} else if (ret.status.equals(Constant.STATUS_LOGIN_INACTIVE)) {

				activity = getActivity();
				errMessage = R.string.yourAcountHasBeenDeactivated;
			} else {
				
				activity = getActivity();
				errMessage = R.string.errorNoInternetConnection;
			}
		}
		Toast.makeText(
				activity,
				errMessage,
				Toast.LENGTH_SHORT).show();
	}
	
	private void setRememberBeCheckboxHandler() {
		
		View view = getView();
		if(view == null) {
			return;
		}
		
		CheckBox cbRememberMe = ((CheckBox)view.findViewById(R.id.cbRememberMe));
		cbRememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			// Only unticking acts, by clearing everything stored. Ticking stores nothing until a
			// login succeeds.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked) {
					unsetRememberMe();
				}
			}
		});
	}
	
	/**
	 * The plain keys are queued for removal first, the username is kept as typed, and the password
	 * is encrypted and then Base64-encoded. If encryption throws, the flag is set to false and the
	 * Enc keys are removed. The plain-key removals already queued still apply, so nothing is
	 * remembered. A single apply() writes all the queued edits.
	 */
	private void setRememberMe(String user, String pass) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("prefRememberMe", true);
		
		try {
			editor.remove("prefRememberMeUsername");
			editor.remove("prefRememberMePassword");
			
			Encryption enc = new Encryption(getContext());
			byte[] encPass = enc.encrypt(pass.getBytes());
			String passEnc = Base64.encodeToString(encPass, Base64.DEFAULT);
			
			editor.putString("prefRememberMeUsernameEnc", user);
			editor.putString("prefRememberMePasswordEnc", passEnc);
			
			Log.i(TAG, "Successfully stored password in secure storage.");
		} catch(Exception e) {
			Log.e("HELP", "Could not encrypt password. Credentials are not remembered.", e);
			
			editor.putBoolean("prefRememberMe", false);
			editor.remove("prefRememberMeUsernameEnc");
			editor.remove("prefRememberMePasswordEnc");
		}
		
		editor.apply();
	}
	
	/**
	 * Removes the flag and both the plain and encrypted keys, so the next fillRememberMeFields
	 * finds the flag false and leaves the fields empty.
	 */
	private void unsetRememberMe() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.remove("prefRememberMe");
		editor.remove("prefRememberMeUsername");
		editor.remove("prefRememberMePassword");
		editor.remove("prefRememberMeUsernameEnc");
		editor.remove("prefRememberMePasswordEnc");
		
		editor.apply();
	}
}
