package dorberix.verbtexpro.frontend.dialog;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.asynctask.CopyToRemoteModeTask;
import dorberix.verbtexpro.backend.model.LoginData;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.frontend.local.LocalProjectListActivity;

/**
 * Dialog asking for the login data to copy a local project to remote mode.
 * 
 * 
 */
public class DialogCopyProjectToRemoteMode extends h {

	/**
	 * Activity that is using this fragment.
	 */
	private LocalProjectListActivity context = null;

	/**
	 * The project that will be copied.
	 */
	private ProjectBase project = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate view.
		View view = inflater.inflate(R.layout.dialog_copy_project_to_remote_mode, container);

		getDialog().setTitle(R.string.login);

		// Ok.
		view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The fields are read after dismiss. If getView returns null, nothing is copied
				// and no message is shown.
				dismiss();

				// project comes only from setData. It is a plain field that a recreated dialog
				// does not keep, so OK then just closes.
				if (project != null) {

					View vw = getView();

					if (vw == null) {
						return;
					}

					// Get login data.
					LoginData data = new LoginData();

					EditText et = (EditText) vw.findViewById(R.id.etLoginCopyToRemoteModeUsername);
					// Username and password are passed exactly as typed, without trimming.
					data.username = et.getText().toString();
					et = (EditText) vw.findViewById(R.id.etLoginCopyToRemoteModePassword);
					data.password = et.getText().toString();

					// Path of the local project.
					File path = new File(Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(vw.getContext())).getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + project.getName());

					// Execute the task.
					CopyToRemoteModeTask task = new CopyToRemoteModeTask(context, getString(R.string.copyToRemoteModeProgress), data, path);
					// The task gets the activity from setData and the folder
					// <root>/<PLACE_LOCAL>/<project name>. For a project named Thesis, that is
					// <root>/<PLACE_LOCAL>/Thesis.
					task.execute();
				}
			}
		});

		// Cancel.
		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;
	}

	/**
	 * Sets the activity that starts the task and the project to copy.
	 * 
	 * @param context
	 */
	public void setData(LocalProjectListActivity context, ProjectBase project) {
		// Must be called before the dialog is shown. Without it, OK does nothing and the task
		// never runs.
		this.context = context;
		this.project = project;
	}
}
