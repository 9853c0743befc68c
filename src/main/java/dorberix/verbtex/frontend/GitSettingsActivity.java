/*
 * Edits the stored Git username and password and offers to remove Git from a project. On creation
 * the fields are filled from GitUtility's saved credentials if any exist. Save stores whatever the
 * fields hold, and Remove opens DialogGitRemoveGit with the project value passed to this activity.
 */
package dorberix.verbtex.frontend;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.frontend.dialog.DialogGitRemoveGit;
import dorberix.verbtex.service.GitCredentials;
import dorberix.verbtex.service.GitUtility;

public class GitSettingsActivity extends BaseActivity {

    private final static ILogger logger = LogManager.getLogger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_git_settings);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        EditText usernameEditText = findViewById(R.id.tfUsername);
        EditText passwordEditText = findViewById(R.id.tfPassword);

        // Null means no credentials are saved yet, and the fields start empty.
        GitCredentials credentials = GitUtility.getCredentials(getApplicationContext());

        if (credentials != null) {
            usernameEditText.setText(credentials.getUsername());
            passwordEditText.setText(credentials.getPassword());
        }

        // Saves the current field contents as a new credentials object even when both fields are
        // empty; the user gets no confirmation.
        findViewById(R.id.btnSave).setOnClickListener(view1 -> {
            String username = usernameEditText.getText().toString();
            String password = passwordEditText.getText().toString();

            GitCredentials credentials1 = new GitCredentials(username, password);

            GitUtility.setCredentials(credentials1, getApplicationContext());
        });

        findViewById(R.id.btnRemoveGit).setOnClickListener(view -> {
            // First show a dialog

            DialogGitRemoveGit dialog = new DialogGitRemoveGit();
            Bundle bundle = new Bundle();
            // The "project" string extra from the launching intent is forwarded unchanged; if it
            // is absent, the dialog gets null under that key.
            bundle.putString("project", getIntent().getStringExtra("project"));
            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(), "dialogGitRemoveGit");
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
