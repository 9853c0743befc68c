/*
 * Asks for confirmation, then undoes the changes to the file named in the "file-name" argument
 * through GitService.undo, called on the UI thread. Without an app context or file name, the
 * dialog dismisses at once. After the undo it broadcasts the default action so listeners refresh,
 * then closes.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;

public class DialogGitUndo extends DialogFragment {

	private static final ILogger logger = LogManager.getLogger();
	private final Filesystem filesystem = Injector.inject(Filesystem.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		var view = inflater.inflate(R.layout.dialog_git_undo_git, container);

		var context = VerbTexApplication.getAppContext();
		String fileName = null;

		Bundle bundle = getArguments();
		if(bundle != null) {
			fileName = bundle.getString("file-name");
		}

		if(context == null || fileName == null) {
			dismiss();
			return view;
		}

		view.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());
		view.findViewById(R.id.btnYes).setOnClickListener(v -> {
			var gitService = Injector.inject(GitService.class);
			// The file name is re-read from the arguments, which the earlier check proved
			// non-null.
			gitService.undo(bundle.getString("file-name"));
			DialogHelper.notifyCaller(context, GitAction.Default);
			dismiss();
		});

		return view;
	}

}
