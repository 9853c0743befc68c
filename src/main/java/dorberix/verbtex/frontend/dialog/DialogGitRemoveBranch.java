/*
 * Asks for confirmation before deleting the local branch named in the "branch" argument, and shows
 * that name in the description. Without an app context or branch name, the dialog dismisses at
 * once. Confirming calls GitService.removeLocalBranch on the UI thread, broadcasts the default
 * action so listeners refresh, and closes; declining only closes.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;

public class DialogGitRemoveBranch extends DialogFragment {

	private static final ILogger logger = LogManager.getLogger();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		var view = inflater.inflate(R.layout.dialog_git_are_you_sure, container);

		var context = VerbTexApplication.getAppContext();
		String branch = null;

		Bundle bundle = getArguments();
		if(bundle != null) {
			branch = bundle.getString("branch");
		}

		if(context == null || branch == null) {
			dismiss();
			return view;
		}

		((TextView)view.findViewById(R.id.tvDesc)).setText(getString(R.string.git_remove_branch_desc, branch));

		view.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());
		view.findViewById(R.id.btnYes).setOnClickListener(v -> {
			var gitService = Injector.inject(GitService.class);
			// The name is read from the arguments again; the earlier null check means the bundle
			// is set whenever this listener exists.
			gitService.removeLocalBranch(bundle.getString("branch"));
			DialogHelper.notifyCaller(context, GitAction.Default);
			dismiss();
		});

		return view;
	}

}
