/*
 * Sends a feedback message with an optional email address to the backend. Pressing send builds
 * SendFeedbackData and starts SendFeedbackTask through the Remote instance. A reply with status OK
 * thanks the user and closes the screen; any other outcome shows a no-connection message and keeps
 * the screen open.
 */
package dorberix.verbtex.frontend;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.SendFeedbackData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.SendFeedbackTask;
import dorberix.verbtex.common.utility.Constant;

public class FeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        findViewById(R.id.btnSend).setOnClickListener(view -> {
            final SendFeedbackData data = new SendFeedbackData();

            final String emailAddress = ((EditText)findViewById(R.id.tiEmail)).getText().toString();
            final String body = ((EditText)findViewById(R.id.tiMessage)).getText().toString();

            // An empty message sends nothing and shows nothing; the email is sent as typed and may
            // be empty.
            if (body.length() > 0) {
                data.name = "VerbTeX (Android)";
                data.email = emailAddress;
                data.message = body;

                // The task takes an array of payloads; here it holds exactly one entry.
                new SendFeedbackTask(Remote.getInstance(getApplicationContext())).start(new SendFeedbackData[] { data }, new BaseAsyncCallback<StatusResult>() {
                    @Override
                    public void onResult(StatusResult statusResult, Exception exception) {
                        // Success needs a non-null result whose status equals Constant.STATUS_OK.
                        // A null result, a missing status, any other status, or a call that passes
                        // an exception leads to the no-connection toast.
                        if (statusResult != null && statusResult.status != null && statusResult.status.equals(Constant.STATUS_OK)) {
                            Toast.makeText(getApplicationContext(), R.string.feedback_thank_you, Toast.LENGTH_SHORT).show();
                            FeedbackActivity.this.finish();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
