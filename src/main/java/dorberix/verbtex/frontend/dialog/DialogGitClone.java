/*
 * Collects a repository URL plus a username and password, prefilled from stored Git credentials
 * when any exist. On Clone it passes them, together with a target folder, to the caller through
 * DialogHelper as a Clone action. The dialog itself does no cloning; the target folder is the app
 * directory joined with Constant.PLACE_LOCAL.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitCredentials;
import dorberix.verbtex.service.GitUtility;

public class DialogGitClone extends DialogFragment {

    private static final ILogger logger = LogManager.getLogger();

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_clone, container);

        EditText urlInput = view.findViewById(R.id.etGitClone);
        EditText usernameInput = view.findViewById(R.id.etUsername);
        EditText passwordInput = view.findViewById(R.id.etPassword);

        // The context is captured once, so the click handler notifies the caller through the
        // context that was current when the view was built.
        final Context context = getContext();

        // When no credentials are stored, the username and password fields keep whatever the
        // layout gives them.
        GitCredentials credentials = GitUtility.getCredentials(context);
        if (credentials != null) {
            usernameInput.setText(credentials.getUsername());
            passwordInput.setText(credentials.getPassword());
        }

        try {

            // Click handler Cancel.
            Button cancelButton = view.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(v -> {
                dismiss();
            });

            // Click handler Clone.
            Button cloneButton = view.findViewById(R.id.btnClone);
            cloneButton.setOnClickListener(v -> {
                String cloneUsername = usernameInput.getText().toString();
                String clonePassword = passwordInput.getText().toString();
                String cloneUrl = urlInput.getText().toString();

                // An empty URL is only logged and the dialog stays open; an empty username or
                // password is passed on as is.
                if (cloneUrl.length() == 0) {
                    logger.info("No url given.");
                    return;
                }

                File appFolder = AppFile.getAppDir(VerbTexApplication.getAppContext());
                // Without an app directory the click does nothing and the dialog stays open.
                if (appFolder == null) {
                    return;
                }

                // For an app directory A, the folder is A's absolute path, then the platform
                // separator, then Constant.PLACE_LOCAL.
                final File docFolder = new File(appFolder.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                // The extra values are passed in the order URL, folder path, username, password.
                DialogHelper.notifyCaller(context, GitAction.Clone, cloneUrl, docFolder.getAbsolutePath(), cloneUsername, clonePassword);

                dismiss();
            });

        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }

}
