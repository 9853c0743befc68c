/*
 * Lists, creates, renames and removes projects kept as folders under the root folder's local-place
 * subfolder, and turns the results of copying a project to remote mode into user messages. The
 * inherited ProjectListActivity drives it through getProjectListTask and the click handlers.
 * Created and renamed projects stay in arrayAdapter, re-sorted with ProjectNameComparator.
 * Long-click, rename and remove all act on the list item at Global.projectlist_position, which
 * must hold the index of the chosen project before they run. Outcomes the user must see are shown
 * as short Toasts.
 */
package dorberix.verbtexpro.frontend.local;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.backend.task.local.GetProjectListLocalTask;
import dorberix.verbtexpro.common.system.SystemInformation;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.common.utility.ProjectNameComparator;
import dorberix.verbtexpro.common.utility.Validator;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.domain.local.LocalProject;
import dorberix.verbtexpro.frontend.ICopyToRemoteModeHandler;
import dorberix.verbtexpro.frontend.ProjectListActivity;
import dorberix.verbtexpro.frontend.dialog.DialogAddProjectLimitReached;
import dorberix.verbtexpro.frontend.dialog.DialogAddProjectNotAllowed;
import dorberix.verbtexpro.frontend.dialog.DialogProjectHandleLocal;

public class LocalProjectListActivity extends ProjectListActivity implements ICopyToRemoteModeHandler {
	private final String TAG = "LocalProjectList";
	
	@Override
	protected BaseAsyncTask<Void, Vector<ProjectBase>> getProjectListTask() {
		// Passes the application context, not the activity, to the task that loads the local
		// projects.
		return new GetProjectListLocalTask(this.getApplicationContext());
	}
	
	/**
	 * Maps the result's status string to one message. The checks run in order, the first equal
	 * status wins, and any unknown status falls through to the generic copy error. result.status
	 * must not be null, because equals is called on it.
	 */
	@Override
	public void handleCopyToRemoteMode(StatusResult result) {
		int resourceId;
		
		if (result.status.equals(Constant.STATUS_OK)) {
            resourceId = R.string.copyToRemoteModeSuccess;
        } else if (result.status.equals(Constant.STATUS_NO_INTERNET_CONNECTION)) {
            resourceId = R.string.errorNoInternetConnection;
        } else if (result.status.equals(Constant.STATUS_PROJECT_MAX_EXCEEDED)) {
            // The project-limit status opens a dialog instead of a Toast, so it returns before the
            // Toast below is reached.
            showAddProjectNotAllowedDialog();
            return;
        } else if (result.status.equals(Constant.STATUS_PROJECT_EXISTS)) {
            resourceId = R.string.copyToRemoteModeProjectAlreadyExists;
        } else if (result.status.equals(Constant.STATUS_LOGIN_MISSING_FIELD)) {
            resourceId = R.string.pleaseFillUsernameAndPassword;
        } else if (result.status.equals(Constant.STATUS_LOGIN_INVALID_CREDENTIALS)) {
            resourceId = R.string.invalidUsernameAndOrPassword;
        } else if (result.status.equals(Constant.STATUS_LOGIN_INACTIVE)) {
            resourceId = R.string.yourAcountHasBeenDeactivated;
        } else if (result.status.equals(Constant.STATUS_LOCAL_COPY_TO_REMOTE_SUBFOLDER_EXISTS)) {
            resourceId = R.string.projectCantBeCopiedAlreadyExistsSubfolder;
        } else {
            resourceId = R.string.copyToRemoteModeError;
        }

        Toast.makeText(this, resourceId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Opens LocalEditorActivity for the tapped project, passing the project and a limit in the
	 * Intent extras.
	 */
	@Override
	protected void handleProjectListItemClick(AdapterView<?> parent,
			View view, int position, long row) {
		ProjectBase project;
		int limit;
		
		try
		{
			// A failed lookup or cast here is caught below and reported as a load error.
			project = (ProjectBase)((ListView)findViewById(R.id.lvProjects)).getItemAtPosition(position);
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("project", project);

			// limit is 250 when Validator.isVerbTeXPro() returns true and 2 otherwise; the editor
			// reads it under the key limit.
			limit = (Validator.isVerbTeXPro() ? 250 : 2);
			bundle.putInt("limit", limit);
								
			Intent intent = new Intent(this, LocalEditorActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);	
		}
		catch(Exception e)
		{
			Log.e(TAG, "Could not load project.", e);
            Toast.makeText(this, R.string.errorCouldntLoadProject, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void handleProjectListItemLongClick(AdapterView<?> parent,
			View view, int position, long row) {
		// The position argument is ignored; the dialog picks its project through
		// Global.projectlist_position.
		this.showProjectHandleDialog();
	}
	
	/**
	 * Creates a folder named from the text field, writes the root document from the new-project
	 * template and an empty bibliography file, then lists the project. Each failed step skips the
	 * steps after it and shows its own Toast.
	 */
	@Override
	protected void handleProjectNewClick(View view) {
		// Set only after mkdirs succeeds, so the catch can delete a partly built project folder.
		File createdFolder = null;
		try
		{
			File fileProject;
			File fileDocument;
			FileWriter fileTx;
			ProjectBase project;
			String fileDocumentDefaultName;
			String projectName;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// prefIsLimited defaults to false, so the count check below is skipped unless the
			// preference is set.
			boolean isLimited = settings.getBoolean("prefIsLimited", false);
			Toast t;

			if (!Validator.isVerbTeXPro() && isLimited)
			{
				// Example: not the pro build, limited, and 4 projects listed: 4 >= 4, so the limit
				// dialog opens and nothing is created.
				if (this.arrayAdapter.getCount() >= 4)
				{
					this.showAddProjectLimitReachedDialog();
					return;
				}
			}

			int resourceId;

			EditText tfProjectNew = (EditText)findViewById(R.id.tfProjectNew);
			// Trimmed so surrounding spaces neither affect validation nor end up in the folder
			// name.
			projectName = tfProjectNew.getText().toString().trim();

			if (Validator.isValidProjectName(projectName))
			{				
				// The path is root/PLACE_LOCAL/name. removeCurrentProject and renameProject
				// rebuild the same layout, so all three must change together.
				fileProject = new File(Global.getRootFolder(settings).getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + projectName);

				// An existing folder with this name blocks creation, whether or not it is listed.
				if (!fileProject.exists())
				{
					// A false result from mkdirs is reported as an external-storage problem.
					if (fileProject.mkdirs())
					{
						createdFolder = fileProject;
						fileDocument = new File(fileProject.getAbsolutePath() + File.separator + Constant.DOCUMENT_ROOT);

						// createNewFile returns false when the file already exists, which is
						// treated as a failure here.
						if (fileDocument.createNewFile())
						{
							fileTx = new FileWriter(fileDocument);
							fileTx.append(getString(R.string.templateNewProject));
							// Closing writes the template out before the next file is made; an
							// IOException here goes to the catch, which deletes the new folder.
							fileTx.close();
							
							fileDocumentDefaultName = Constant.DOCUMENT_BIB_DEFAULT_FILENAME;
							fileDocument = new File(fileProject.getAbsolutePath() + File.separator + fileDocumentDefaultName);

							if (fileDocument.createNewFile())
							{								
								fileTx = new FileWriter(fileDocument);
								fileTx.append(Constant.CHARACTER_EMPTY);
								fileTx.close();
								
								project = new LocalProject(-1, fileProject);
								
								// Both created files are recorded as meta documents of the new
								// project before it is added to the list.
								project.addMetaDocument(Constant.DOCUMENT_ROOT);
								project.addMetaDocument(fileDocumentDefaultName);
								
								this.arrayAdapter.add(project);
								// Sorting right after add keeps the list in name order, the same
								// order renameProject restores.
								this.arrayAdapter.sort(new ProjectNameComparator());
								this.arrayAdapter.notifyDataSetChanged();
							}
							else
							{
								Toast.makeText(this, R.string.errorCouldntCreateBibliography, Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.errorCouldntCreateRootDocument, Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						resourceId = R.string.errorCouldntCreateProjectDueToExternalStorage;
						t = Toast.makeText(this, resourceId, Toast.LENGTH_SHORT);
						t.show();
					}
				}
				else
				{
					String text = getString(R.string.projectWithNameAlreadyExists);
					t = Toast.makeText(this, text, Toast.LENGTH_SHORT);
					t.show();
				}
			}
			else
			{
				// 2 and 48 are passed as format arguments to the invalid-name message.
				String text = getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2, 48);
				t = Toast.makeText(this, text, Toast.LENGTH_SHORT);
				t.show();
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "Could not create project.", e);
			// Only a folder this call created is deleted, because createdFolder is set only after
			// mkdirs made a folder that did not exist before.
			if (createdFolder != null && createdFolder.exists()) {
				new Filesystem(this.getApplicationContext()).tryDeleteDirectory(createdFolder);
			}
			Toast.makeText(this, R.string.errorCouldntCreateProjectDueToExternalStorage, Toast.LENGTH_SHORT).show();
		}
	}

    private void showAddProjectNotAllowedDialog()
    {
        DialogAddProjectNotAllowed dlg = new DialogAddProjectNotAllowed();
        Bundle bundle = new Bundle();
        // The limit comes from SystemInformation; this dialog opens when a copy-to-remote result
        // reports that the maximum was exceeded.
        bundle.putInt("limitProject", SystemInformation.getInstance().getLimit());
        dlg.setArguments(bundle);
        tryShowDialog(dlg, "DialogAddProjectNotAllowed");
    }

    private void showAddProjectLimitReachedDialog()
    {
        DialogAddProjectLimitReached dlg = new DialogAddProjectLimitReached();
        Bundle bundle = new Bundle();
        // Passes 4, the same count checked in handleProjectNewClick, so the two must change
        // together.
        bundle.putInt("limitProject", 4);
        dlg.setArguments(bundle);
        tryShowDialog(dlg, "DialogAddProjectLimitReached");
    }

    private void showProjectHandleDialog()
    {
        DialogProjectHandleLocal dlg = new DialogProjectHandleLocal();
        ListView lvProjects = (ListView)findViewById(R.id.lvProjects);
        // The item at Global.projectlist_position must be a LocalProject, or this cast throws.
        LocalProject projectToProcess = (LocalProject)lvProjects.getItemAtPosition(Global.projectlist_position);
        dlg.setData(this, projectToProcess);
        tryShowDialog(dlg, "DialogProjectHandleLocal");
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void removeCurrentProject() {
		LocalProject currentProject = (LocalProject)((ListView)findViewById(R.id.lvProjects)).getItemAtPosition(Global.projectlist_position);

		if (currentProject != null) {
			String defaultPath = Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(this)).getAbsolutePath();
			// The folder path is rebuilt from the project's name, not taken from a stored path.
			File projectFolder = new File(defaultPath + File.separator + Constant.PLACE_LOCAL + File.separator + currentProject.getName());
			Filesystem filesystem = new Filesystem(this.getApplicationContext());
			
			if (!filesystem.tryDeleteDirectory(projectFolder)) {
				// On failure the user is asked to remove the folder by hand, and the list entry is
				// kept.
				Toast.makeText(this, getString(R.string.errorCouldntRemoveProjectPleaseRemoveByHand, currentProject.getName()), Toast.LENGTH_SHORT).show();
            } else {
                arrayAdapter.remove(currentProject);
            }
		}
	}

	@Override
	public void renameProject(String newName) {
		LocalProject currentProject = (LocalProject)((ListView)findViewById(R.id.lvProjects)).getItemAtPosition(Global.projectlist_position);
		
		if (currentProject != null) {
			if (Validator.isValidProjectName(newName)) {	
				File oldFileProject;
				File newFileProject;
				File fileDocument;
				
				String defaultPath = Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(this)).getAbsolutePath();
				
				oldFileProject = new File(defaultPath + File.separator + Constant.PLACE_LOCAL + File.separator + currentProject.getName());
				// Built from the old folder's parent, so the renamed folder stays under the local
				// place.
				newFileProject = new File(oldFileProject.getParent() + File.separator + newName);
				
				// Example: renaming to a name already on disk shows the exists message and changes
				// nothing.
				if (newFileProject.exists()) {
					Toast.makeText(this, R.string.projectWithNameAlreadyExists, Toast.LENGTH_SHORT).show();
				} else {
					// renameTo returns false on failure instead of throwing, which leads to the
					// rename error Toast.
					if (oldFileProject.renameTo(newFileProject)) {
						// The new folder is combined with the old project name plus SUFFIX_PDF,
						// because getName still returns the old name until setName runs below.
						fileDocument = new File(oldFileProject.getParent() + File.separator + newName + File.separator + currentProject.getName() + Constant.SUFFIX_PDF);
						
						// Delete associated PDF
						if (fileDocument.exists() && fileDocument.isFile()) {
							// A failed delete is only logged; the rename still completes.
							if (!fileDocument.delete()) {
								Log.e(TAG, "Could not delete project: " + newName);
							}
						}
						
						// Name and path are updated only after the folder move succeeds, which
						// keeps the in-memory project in step with the disk.
						currentProject.setName(newName);
						currentProject.setPath(newFileProject);
						this.arrayAdapter.sort(new ProjectNameComparator());
						this.arrayAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.errorCouldntRenameProject, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// The same 2 and 48 format arguments as in handleProjectNewClick, so both messages
				// stay alike.
				String text = getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong,
                        2, 48);
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
