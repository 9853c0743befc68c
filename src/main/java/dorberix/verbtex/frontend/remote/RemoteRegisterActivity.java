/*
 * Registration screen as a fragment: onCreateView inflates the register layout, then
 * onActivityCreated shows an addition check built from two random numbers kept in Global and wires
 * the register button. On a click, the handler checks the sum and a non-empty email locally, packs
 * the form into RegisterData and starts a RegisterTask with a RegisterRemoteAction that holds this
 * fragment. handleRegister, the IRegisterHandler callback, turns the returned status string into a
 * toast or, on success, opens the remote project list. The order matters because the view lookups
 * use getView(), which only works once onCreateView has returned.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Date;
import java.util.Random;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.asynctask.RegisterTask;
import dorberix.verbtex.backend.model.RegisterData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.frontend.handler.IRegisterHandler;

public class RemoteRegisterActivity extends Fragment implements IRegisterHandler {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Each known status has its own toast; any status not matched below falls through to the
     * no-internet message.
     */
    @Override
    public void handleRegister(StatusResult statusResult) {
        // A null status is reported as a failed registration, which also keeps the equals calls
        // below from throwing.
        if (statusResult.status == null) {
            Toast.makeText(getActivity(), R.string.couldNotRegister, Toast.LENGTH_SHORT).show();
        }
        else if (statusResult.status.equals(Constant.STATUS_OK)) {
            // Registration already succeeded here, so a failure to open the project list gets its
            // own message instead of the failure toast.
            try {
                startActivity(new Intent(getActivity(), RemoteProjectListActivity.class));
            } catch (Exception e) {
                logger.error("Registration was successful but could not start project list");
                Toast.makeText(getActivity(),
                        R.string.registerSuccessfulButCouldNotChangeView, Toast.LENGTH_SHORT).show();
            }
        }
        else if (statusResult.status.equals(Constant.STATUS_REGISTER_PASSWORDS_DONT_MATCH))
            Toast.makeText(getActivity(), R.string.passwordsDoNotMatch, Toast.LENGTH_SHORT).show();
        else if (statusResult.status.equals(Constant.STATUS_REGISTER_USERNAME_EXISTS))
            Toast.makeText(getActivity(), R.string.usernameAlreadyExists, Toast.LENGTH_SHORT).show();
        else if (statusResult.status.equals(Constant.STATUS_REGISTER_MISSING_FIELD))
            Toast.makeText(getActivity(), R.string.pleaseFillAllRequiredFields, Toast.LENGTH_SHORT).show();
        else if (statusResult.status.equals(Constant.STATUS_REGISTER_DOESNT_ACCEPT_TERMS))
            Toast.makeText(getActivity(), R.string.pleaseAcceptTermsAndConditions, Toast.LENGTH_SHORT).show();
        else if (statusResult.status.equals(Constant.STATUS_REGISTER_INVALID_CREDENTIALS))
            Toast.makeText(getActivity(), R.string.usernameAndPasswordMustBe4CharactersLong, Toast.LENGTH_SHORT).show();
        else if (statusResult.status.equals(Constant.STATUS_REGISTER_TOO_SHORT_INTERVAL))
            Toast.makeText(getActivity(), R.string.pleaseWait60Seconds, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getActivity(), R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView statement = (TextView)getView().findViewById(R.id.lblVerification);
        // A time-based seed gives new numbers each time the fragment's activity is created.
        Random r = new Random( new Date().getTime() );
        // nextInt(48) yields 0 to 47, so each number is 1 to 48 and the sum is 2 to 96; for
        // example, 12 and 30 show "12 + 30 = " and expect "42". The numbers live in Global so the
        // click handler can check the answer later.
        Global.number1 = 1 + r.nextInt(48);
        Global.number2 = 1 + r.nextInt(48);
        statement.setText(Global.number1 + " + " + Global.number2 + " = ");

        // Must come after super and after the view exists, since the button is found through
        // getView().
        setRegisterBtnEventHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the fragment system
        // attaches it.
        View v = inflater.inflate(R.layout.register, container, false);
        return v;
    }

    private void setRegisterBtnEventHandler() {
        Button btnRegister = (Button)getView().findViewById(R.id.btnRegister);
        // The fields are looked up on every click, so the values sent are the ones present at
        // click time.
        btnRegister.setOnClickListener(v -> {
            EditText tfUsername = (EditText)getView().findViewById(R.id.tfUsername);
            CheckBox cbAcceptTerms = (CheckBox)getView().findViewById(R.id.cbAcceptTerms);
            EditText tfPassword = (EditText)getView().findViewById(R.id.tfPassword);
            EditText tfPasswordAgain = (EditText)getView().findViewById(R.id.tfPasswordAgain);
            EditText tfEmail = (EditText)getView().findViewById(R.id.tfEmail);
            EditText tfVerification = (EditText)getView().findViewById(R.id.tfVerification);

            boolean acceptTerms = cbAcceptTerms.isChecked();

            // The answer is compared as an exact string with the decimal sum, so " 42" or "042" is
            // rejected when 42 is expected.
            if (!tfVerification.getText().toString().equals("" + (Global.number1 + Global.number2))) {
                Toast.makeText(getActivity(), getString(R.string.pleaseCheckResult,
                        Global.number1, Global.number2), Toast.LENGTH_SHORT).show();
                return;
            }

            // Email is the only field required here; mismatched passwords, missing fields and
            // unaccepted terms are only reported through the statuses handled in handleRegister.
            if (tfEmail == null || tfEmail.getText().length() == 0) {
                Toast.makeText(getActivity(), R.string.missingEmail, Toast.LENGTH_SHORT).show();
                return;
            }

            RegisterData registerData = new RegisterData();
            registerData.username = tfUsername.getText().toString();
            registerData.password = tfPassword.getText().toString();
            registerData.passwordAgain = tfPasswordAgain.getText().toString();
            registerData.email = tfEmail.getText().toString();
            // The checkbox state is sent as the string "true" or "false".
            registerData.acceptTerms = "" + acceptTerms;
            registerData.lang = Global.getLanguage(getActivity());

            RegisterRemoteAction registerRemoteAction = new RegisterRemoteAction(this,
                    getResources().getString(R.string.dialogRegistering), registerData);
            new RegisterTask(registerRemoteAction).execute();
        });
    }
}
