/*
 * Collects a commit message, author name and email in a dialog, prefilling author and email from
 * the default shared preferences and writing them back on each valid commit. The commit runs on a
 * single-thread executor owned by the fragment. Its status is then posted to the activity's UI
 * thread, where a toast reports the outcome, listeners are told through DialogHelper's broadcast
 * and the dialog closes. The executor lives as long as the fragment and is shut down in onDestroy.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitStatus;

public class DialogGitCommit extends DialogFragment {

	private static final ILogger logger = LogManager.getLogger();
	/**
	 * One background thread per dialog instance, so repeated taps on commit queue their git work
	 * one after another rather than running at the same time.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		var view = inflater.inflate(R.layout.dialog_git_commit, container);

		var etMessage = (EditText) view.findViewById(R.id.etMessage);
		var etAuthor = (EditText) view.findViewById(R.id.etAuthor);
		var etEmailAddress = (EditText) view.findViewById(R.id.etEmail);

		var context = getContext();
		if(context != null) {
			var preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing preference yields null, which TextView shows as an empty field.
			etAuthor.setText(preferences.getString("prefGitAuthor", null));
			etEmailAddress.setText(preferences.getString("prefGitEmail", null));
		}

		try {
			view.findViewById(R.id.btnCancel).setOnClickListener(v -> { dismiss(); });

			view.findViewById(R.id.btnCommit).setOnClickListener(v -> {
				String message = etMessage.getText().toString();
				String author = etAuthor.getText().toString();
				String eMail = etEmailAddress.getText().toString();
				// All three fields are required; an empty one only logs and returns, keeping the
				// dialog open so the user can fill it in.
				if(message.length() == 0 || author.length() == 0 || eMail.length() == 0) {
					logger.info("No message, author, email given.");
					return;
				}

				if(context != null) {
					// save for next time
					var preferences = PreferenceManager.getDefaultSharedPreferences(context);
					preferences.edit().putString("prefGitAuthor", author).apply();
					preferences.edit().putString("prefGitEmail", eMail).apply();
				}

				executorService.execute(() -> {
					var gitService = Injector.inject(GitService.class);
					// The commit runs here, off the UI thread, and only its returned status is
					// carried into the UI callback.
					GitStatus status = gitService.commit(message, author, eMail);
					Activity activity = getActivity();
					// getActivity is null once the fragment has detached; then no toast, broadcast
					// or dismiss happens.
					if(activity != null) {
						activity.runOnUiThread(() -> {
							int text;
							// Ok maps to the success text, Conflict to the conflict error, and any
							// other status to the generic failure text.
							if(status == GitStatus.Ok) text = R.string.git_commit_success;
							else if(status == GitStatus.Conflict) text = R.string.git_error_commit_conflict;
							else text = R.string.git_error_commit_failed;
							Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
							// Listeners are notified after every commit attempt, whatever its
							// outcome.
							DialogHelper.notifyCaller(context, GitAction.Default);
							dismiss();
						});
					}
				});
			});

		} catch(Exception e) {
			logger.error(e, "Could not handle dialog.");
		}

		return view;
	}

	@Override
	public void onDestroy() {
		// Lets a queued commit finish but accepts no new tasks; shutdown does not interrupt a
		// commit already running.
		executorService.shutdown();
		super.onDestroy();
	}

}
