/*
 * Asks whether a local branch should track a remote branch, naming both from the "local-branch"
 * and "remote-branch" arguments. Confirming runs GitService.enableTracking, with credentials from
 * GitUtility, on a single-thread executor owned by the fragment. It then returns to the UI thread
 * to broadcast the default action and dismiss. The executor is shut down in onDestroy.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitUtility;

public class DialogGitTrackBranch extends DialogFragment {

	private static final ILogger logger = LogManager.getLogger();
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		var view = inflater.inflate(R.layout.dialog_git_track_branch, container);

		var context = VerbTexApplication.getAppContext();
		String localBranch = null;
		String remoteBranch = null;

		Bundle bundle = getArguments();
		if(bundle != null) {
			localBranch = bundle.getString("local-branch");
			remoteBranch = bundle.getString("remote-branch");
		}

		// Both branch names and the app context are required; otherwise the dialog closes straight
		// away.
		if(context == null || localBranch == null || remoteBranch == null) {
			dismiss();
			return view;
		}

		((TextView)view.findViewById(R.id.tvDesc)).setText(getString(R.string.git_track_branch_desc, localBranch, remoteBranch));

		view.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());
		view.findViewById(R.id.btnYes).setOnClickListener(v -> {
			executorService.execute(() -> {
				var gitService = Injector.inject(GitService.class);
				// Only the local branch name and the credentials go to enableTracking; the remote
				// name serves the description text.
				gitService.enableTracking(bundle.getString("local-branch"), GitUtility.getCredentials(context));
				Activity activity = getActivity();
				// If the fragment has detached by the time tracking finishes, no broadcast or
				// dismiss follows.
				if(activity != null) {
					activity.runOnUiThread(() -> {
						DialogHelper.notifyCaller(context, GitAction.Default);
						dismiss();
					});
				}
			});
		});

		return view;
	}

	@Override
	public void onDestroy() {
		executorService.shutdown();
		super.onDestroy();
	}

}
