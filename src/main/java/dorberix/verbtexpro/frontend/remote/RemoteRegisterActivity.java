/*
 * Registration screen that shows a small addition question and checks the typed answer before
 * sending anything. The two operands live in Global.number1 and Global.number2. They are set when
 * the view is ready and read again by the click handler, both for the check and for the retry
 * message. A correct answer sends the form through a RegisterRemoteAction run by a RegisterTask.
 * handleRegister, the IRegisterHandler callback, opens RemoteProjectListActivity on STATUS_OK and
 * otherwise shows a toast chosen from the status.
 */
package dorberix.verbtexpro.frontend.remote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v4.app.j;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Random;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.asynctask.RegisterTask;
import dorberix.verbtexpro.backend.model.RegisterData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.frontend.handler.IRegisterHandler;

public class RemoteRegisterActivity extends i implements IRegisterHandler {

	private static final String TAG = "RemoteRegister";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	    // Inflate the layout for this fragment
		return inflater.inflate(R.layout.register, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		TextView lblVerification = (TextView)getView().findViewById(R.id.lblVerification);

		// The generator is seeded with the current time in milliseconds. nextInt(48) + 1 gives
		// operands from 1 to 48, so the sum lies between 2 and 96. Example: 7 and 30 show "7 + 30
		// = " and expect "37".
		Random rand = new Random(new Date().getTime());
		Global.number1 = rand.nextInt(48) + 1;
		Global.number2 = rand.nextInt(48) + 1;
		
		lblVerification.setText(String.valueOf(Global.number1) + " + " + String.valueOf(Global.number2) + " = ");
		setRegisterBtnEventHandler();
	}
	
	private void setRegisterBtnEventHandler() {

		
		((Button)getView().findViewById(R.id.btnRegister)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				EditText tfUsername = (EditText)getView().findViewById(R.id.tfUsername);
				CheckBox cbAcceptTerms = (CheckBox)getView().findViewById(R.id.cbAcceptTerms);
				EditText tfPassword = (EditText)getView().findViewById(R.id.tfPassword);
				EditText tfPasswordAgain = (EditText)getView().findViewById(R.id.tfPasswordAgain);
				EditText tfEmail = (EditText)getView().findViewById(R.id.tfEmail);
				EditText tfVerification = (EditText)getView().findViewById(R.id.tfVerification);

				boolean acceptTerms = cbAcceptTerms.isChecked();
				
				// The sum is computed from the globals at click time. If a new question is drawn
				// in between, the current Global values are the ones checked.
				int result = Global.number1 + Global.number2;				
				String verification = tfVerification.getText().toString();
				
				// This is an exact string match with the decimal sum, so "037" or " 37" fails and
				// no request is sent.
				boolean verificationCheck = verification.equals(String.valueOf(result));
				
				if(!verificationCheck) {
					Toast.makeText(
							getActivity(),
							getString(R.string.pleaseCheckResult, Global.number1, Global.number2),
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				RegisterData registerData = new RegisterData();
				registerData.username = tfUsername.getText().toString(); 
				registerData.password = tfPassword.getText().toString();
				registerData.passwordAgain = tfPasswordAgain.getText().toString();
				registerData.email = tfEmail.getText().toString();
				// The terms flag is sent as the text "true" or "false". An unticked box does not
				// stop the request here; the terms message appears only if the returned status is
				// STATUS_REGISTER_DOESNT_ACCEPT_TERMS.
				registerData.acceptTerms = String.valueOf(acceptTerms);
				registerData.lang = Global.getLanguage(getActivity()); 
				
				RegisterRemoteAction action = new RegisterRemoteAction(RemoteRegisterActivity.this,
						getResources().getString(R.string.dialogRegistering),
						registerData);
				RegisterTask task = new RegisterTask(action);
				task.execute();
			}
		});
	}

	/**
	 * Each known registration status maps to its own message. Any other status falls to the
	 * no-connection message, including STATUS_NO_INTERNET_CONNECTION and a failed login status
	 * passed on by RegisterRemoteAction.
	 */
	public void handleRegister(StatusResult ret) {

		j activity = null;
				
		int errMessage = -1;
		
		String status = ret.status;
		if (status == null) {
			activity = getActivity();
			errMessage = R.string.couldNotRegister;
		} else {
			if (status.equals(Constant.STATUS_OK)) {
				try {

					Intent myIntent = new Intent(getActivity(), RemoteProjectListActivity.class);
					startActivity(myIntent);

					return;
				} catch (Exception e) {
					
					Log.e(TAG, "Registration was successful but could not start project list");
					activity = getActivity();
					errMessage = R.string.registerSuccessfulButCouldNotChangeView;
				}
			} else if (status.equals(Constant.STATUS_REGISTER_PASSWORDS_DONT_MATCH)) {
				
				activity = getActivity();
				errMessage = R.string.passwordsDoNotMatch;
			} else if (status.equals(Constant.STATUS_REGISTER_USERNAME_EXISTS)) {
				
				activity = getActivity();
				errMessage = R.string.usernameAlreadyExists;
			} else if (status.equals(Constant.STATUS_REGISTER_MISSING_FIELD)) {
				
				activity = getActivity();
				errMessage = R.string.pleaseFillAllRequiredFields;
			} else if (status.equals(Constant.STATUS_REGISTER_DOESNT_ACCEPT_TERMS)) {
				
				activity = getActivity();
				errMessage = R.string.pleaseAcceptTermsAndConditions;
			} else if (status.equals(Constant.STATUS_REGISTER_INVALID_CREDENTIALS)) {
				
				activity = getActivity();
				errMessage = R.string.usernameAndPasswordMustBe4CharactersLong;
			} else if (status.equals(Constant.STATUS_REGISTER_TOO_SHORT_INTERVAL)) {
				
				activity = getActivity();
				errMessage = R.string.pleaseWait60Seconds;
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
}
