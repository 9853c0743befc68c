/*
 * Asks for confirmation, then deletes the .git folder of the project named in the "project"
 * argument, which lives under the app directory's local place, through the injected Filesystem.
 * All checks run when Yes is pressed, not when the view is built.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;

public class DialogGitRemoveGit extends DialogFragment {

	private static final ILogger logger = LogManager.getLogger();
	/**
	 * Injected when the fragment instance is constructed, before any view exists.
	 */
	private final Filesystem filesystem = Injector.inject(Filesystem.class);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		var view = inflater.inflate(R.layout.dialog_git_remove_git, container);

		view.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());
		view.findViewById(R.id.btnYes).setOnClickListener(v -> {
			var dir = AppFile.getAppDir(VerbTexApplication.getAppContext());
			// A missing app directory, bundle or project name returns early and leaves the dialog
			// open.
			if(dir == null) {
				logger.warn("App dir doesn't exist. Do nothing.");
				return;
			}
			Bundle bundle = getArguments();
			if(bundle == null) return;
			String projectName = bundle.getString("project", null);
			if(projectName == null) return;

			File projectGitFolder = new File(dir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + projectName + File.separator + ".git");

			// Success shows a toast if a context is attached; a failed delete is silent, and the
			// dialog closes in both cases.
			if(filesystem.tryDeleteDirectory(projectGitFolder)) {
				logger.info("Successfully deleted .git folder.");
				var context = getContext();
				if(context != null) Toast.makeText(context, R.string.git_remove_git_success, Toast.LENGTH_SHORT).show();
			}

			dismiss();
		});

		return view;
	}

}
