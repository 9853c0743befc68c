/*
 * Lists the user's cloud projects and runs remote actions on them: create, remove, rename, share,
 * unshare and leave a shared project. Each action sends a request to the Remote instance in the
 * background and handles the returned status string. STATUS_OK updates the list adapter in place,
 * STATUS_ERROR_USER_NOT_LOGGED_IN closes the activity, and other statuses mostly become toasts.
 * Most actions find their target through Global.projectlist_position in the lvProjects view, so
 * that position must point at the intended row both when the action starts and when its result
 * arrives. collaborators, currentShareIndex and isUserOwner survive recreation through
 * onSaveInstanceState and onCreate.
 */
package dorberix.verbtexpro.frontend.remote;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.asynctask.CreateProjectTask;
import dorberix.verbtexpro.backend.asynctask.RemoveProjectTask;
import dorberix.verbtexpro.backend.model.AddShareData;
import dorberix.verbtexpro.backend.model.CreateProjectData;
import dorberix.verbtexpro.backend.model.CreateProjectResult;
import dorberix.verbtexpro.backend.model.RemoveCollaboratedShareData;
import dorberix.verbtexpro.backend.model.RemoveOwnedShareData;
import dorberix.verbtexpro.backend.model.RemoveProjectData;
import dorberix.verbtexpro.backend.model.RenameProjectData;
import dorberix.verbtexpro.backend.model.ShareData;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.model.UserOwnsProjectData;
import dorberix.verbtexpro.backend.task.BaseAsyncCallback;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.backend.task.remote.AddShareRemoteTask;
import dorberix.verbtexpro.backend.task.remote.GetProjectListRemoteTask;
import dorberix.verbtexpro.backend.task.remote.RemoveCollaboratedShareRemoteTask;
import dorberix.verbtexpro.backend.task.remote.RemoveOwnedShareRemoteTask;
import dorberix.verbtexpro.backend.task.remote.RenameProjectRemoteTask;
import dorberix.verbtexpro.backend.task.remote.UserOwnsProjectRemoteTask;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.system.SystemInformation;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.common.utility.ProjectNameComparator;
import dorberix.verbtexpro.common.utility.Validator;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.domain.ProjectPermission;
import dorberix.verbtexpro.domain.ProjectState;
import dorberix.verbtexpro.domain.remote.RemoteProject;
import dorberix.verbtexpro.frontend.ICopyToLocalModeHandler;
import dorberix.verbtexpro.frontend.ProjectListActivity;
import dorberix.verbtexpro.frontend.dialog.DialogAddProjectNotAllowed;
import dorberix.verbtexpro.frontend.dialog.DialogProjectHandleCloud;
import dorberix.verbtexpro.frontend.handler.ICreateProjectRemoteHandler;
import dorberix.verbtexpro.frontend.handler.IRemoveProjectRemoteHandler;

public class RemoteProjectListActivity extends ProjectListActivity implements ICopyToLocalModeHandler, ICreateProjectRemoteHandler, IRemoveProjectRemoteHandler
{
	/**
	 * Log tag used by every log call in this activity, including those inside the task callbacks.
	 */
	private final String TAG = "CloudProjectList";
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; both sides use these constants, so
	 * the written and read keys always match.
	 */
	private final String STATE_SHARE_DATA = "stateShareData";
	private final String STATE_SHARE_INDEX = "stateShareIndex";
	private final String STATE_IS_USER_OWNER = "stateIsUserOwner";
	
	/**
	 * Set by the ownership check in the long-click callback and passed to the options dialog; it
	 * is saved and restored with the instance state.
	 */
	private boolean isUserOwner = false;
	/**
	 * Indexed by unshareSelectedProjectFrom; onCreate always assigns a list, so it is only null
	 * after onCreate if setCollaborators is given null.
	 */
	private ArrayList<ShareData> collaborators = null;
	/**
	 * Exposed through a getter and setter; a successful unshare resets it to 0.
	 */
	private int currentShareIndex = 0;
	
	/*
	 * This method shows the add project not allowed dialog. 
	 * It assumes that the limit of projects got exceeded.
	 */
	private void showAddProjectNotAllowedDialog()
	{
		DialogAddProjectNotAllowed dlg = new DialogAddProjectNotAllowed();
		Bundle args = new Bundle();
		// The project limit from SystemInformation goes into the dialog arguments under
		// "limitProject".
		int limit = SystemInformation.getInstance().getLimit();
		args.putInt("limitProject", limit);
		dlg.setArguments(args);

		tryShowDialog(dlg, "DialogAddProjectNotAllowed");
	}
	
	/*
	 * This method shows the project options for the cloud version.
	 */
	private void showProjectHandleDialog(boolean isUserOwner)
	{
		DialogProjectHandleCloud dlg = new DialogProjectHandleCloud();
		Bundle args = new Bundle();
		// The dialog receives the ownership result only through its arguments bundle.
		args.putBoolean("isUserOwner", isUserOwner);
		dlg.setArguments(args);
		
		tryShowDialog(dlg, "DialogProjectHandleCloud");
	}
	
	/*
	 * Getter and Setter
	 */	
	public ArrayList<ShareData> getCollaborators() { return collaborators; }

	public int getCurrentShareIndex() { return currentShareIndex; }

	@Override
	protected BaseAsyncTask<Void, Vector<ProjectBase>> getProjectListTask()
	{
		// Supplies the base class with the remote list-loading task, built on the application
		// context rather than the activity.
		return new GetProjectListRemoteTask(getApplicationContext());
	}

	public RemoteProject getSelectedProject()
	{
		// Returns null when the layout has no list view; otherwise the row at
		// Global.projectlist_position is cast to RemoteProject, so the list must hold only
		// RemoteProject items.
		ListView lv = (ListView) findViewById(R.id.lvProjects);		
		if (lv == null)
		{
			return null;
		}
			
		return (RemoteProject) lv.getItemAtPosition(Global.projectlist_position);
	}

	@Override
	public void handleCopyToLocalMode(StatusResult sr)
	{
		// Any status not matched below, including unknown ones, shows this generic error; sr and
		// its status must not be null, because status is dereferenced without a check.
		int text = R.string.copyToLocalModeError;
		if (sr.status.equals(Constant.STATUS_OK))
		{
			text = R.string.copyToLocalModeSuccess;
		}
		else if (sr.status.equals(Constant.STATUS_NO_INTERNET_CONNECTION))
		{
			text = R.string.errorNoInternetConnection;
		}
		else if (sr.status.equals(Constant.STATUS_PROJECT_EXISTS))
		{
			// a message that the project already exists locally
			text = R.string.copyToLocalModeProjectAlreadyExists;
		}
		else if (sr.status.equals(Constant.STATUS_ZIP_PROCESSING))
		{
			// a message that the copying to local mode has already started,
			// and that it can not started another time
			text = R.string.copyToLocalModeProjectAlreadyStarted;
		}
		else if (sr.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
		{
			// An expired session closes the activity without a toast.
			Log.w(TAG, "[handleCopyToLocalMode] Session timed out.");
			finish();
			return;
		}
		
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void handleCreateRemoteProject(CreateProjectResult cpr)
	{
		Log.d(TAG, "Create project result: " + cpr.status);

		// text is a resource id that is used only when message stays null; length applies only to
		// message toasts, because the resource-id toast is always short.
		int text = R.string.errorCouldntCreateProject;
		int length = Toast.LENGTH_SHORT;		
		String message = null;
		
		// A null status skips every branch and shows the default could-not-create toast.
		if (cpr.status != null)
		{
			if (cpr.status.equals(Constant.STATUS_OK)) 
			{
				try 
	            {
					// The server returns the id as a string, and it is parsed to a Long for the
					// new RemoteProject.
					Long newProjectId = Long.parseLong(cpr.newProjectId);	
					// The new entry is added locally as NotShared and Writable, without reloading
					// the whole list from the server.
					RemoteProject newProject = new RemoteProject(newProjectId,
							cpr.newProjectName, ProjectState.NotShared, ProjectPermission.Writable);
					newProject.setStrings(getString(R.string.sharedInBraces), 
							getString(R.string.byReadOnlyInBraces),
							getString(R.string.byInBraces));

					// Adding and then sorting with ProjectNameComparator keeps the list in name
					// order; the return skips the toast on success.
					arrayAdapter.add(newProject);
					arrayAdapter.sort(new ProjectNameComparator());
					arrayAdapter.notifyDataSetChanged();
					return;
				} 
	            catch (ConnectException e)
		        {
		        	// After a ConnectException the code falls through to the default
		        	// could-not-create toast.
		        	Log.e(TAG, "Could not create project.", e);
		        }
			}
			else if (cpr.status.equals(Constant.STATUS_PROJECT_INVALID_NAME))
			{
				// 2 and 48 are the format arguments of this message; handleProjectNewClick and
				// renameProject pass the same pair, so a change must be made in all three places.
				message = getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 
						2, 48);
				length = Toast.LENGTH_LONG;
			}
			else if (cpr.status.equals(Constant.STATUS_PROJECT_EXISTS))
			{
				message = getString(R.string.projectWithNameAlreadyExists);
			}
			else if (cpr.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
			{
				Log.w(TAG, "[handleCreateRemoteProject] Session timed out.");
				finish();
				return;
			}
			else
			{
				// something bad happened, there is no internet access
				text = R.string.errorNoInternetConnection;
			}
		}
		
		Toast toast = null;		
		if (message != null)
		{
			toast = Toast.makeText(this, message, length);
		}
		else
		{
			toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		}
		
		toast.show();	
	}

	@Override
	protected void handleProjectListItemClick(AdapterView<?> parent,
			View view, int position, long id) 
	{
		try 
		{
			ListView lv = (ListView) findViewById(R.id.lvProjects);
			// Uses the position passed by the click, unlike the long click, which reads
			// Global.projectlist_position.
			ProjectBase item = (ProjectBase) lv.getItemAtPosition(position);
	
			// the idea is passing the selected project to the activity
			Bundle bundle = new Bundle();
			// The project is passed as a Serializable together with the limit; any failure here,
			// such as a cast or put error, is caught and shown as a load-error toast instead of
			// crashing.
			bundle.putSerializable("project", item);
			bundle.putInt("limit", SystemInformation.getInstance().getLimit());
			
			// start a new activity
			Intent intent = new Intent(this, RemoteEditorActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Could not change and load project", e);
			
			Toast.makeText(this, R.string.errorCouldntLoadProject, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void handleProjectListItemLongClick(AdapterView<?> parent, View view,
    		int position, long id)
    {
        ListView lv = (ListView) findViewById(R.id.lvProjects);
        // The target row comes from Global.projectlist_position, not from the position parameter,
        // so that value must already point at the pressed row.
        RemoteProject project = (RemoteProject) lv.getItemAtPosition(Global.projectlist_position);
        
        UserOwnsProjectData upd = new UserOwnsProjectData();
        upd.project = project.getId();
    	
        // The wait dialog is shown before the request, and the callback dismisses it first on
        // every path.
        showWait(R.string.dialogLoadingProjects);        
        // Ownership is asked from the server on every long press; the options dialog appears only
        // after the answer arrives.
        new UserOwnsProjectRemoteTask(Remote.getInstance(getApplicationContext())).start(new UserOwnsProjectData[] { upd }, new BaseAsyncCallback() {

			public void handleResult(StatusResult sr, Exception ex)
			{
				RemoteProjectListActivity.this.dismissWait();
				
				// A transport exception or a null status shows the list-load error and no dialog.
				if (ex != null)
    			{
    				Toast.makeText(RemoteProjectListActivity.this.getApplicationContext(), 
    						RemoteProjectListActivity.this.getString(R.string.errorCouldntLoadProjectList), Toast.LENGTH_SHORT).show();
    				return;
    			}

    			if (sr.status == null)
    			{
    				Toast.makeText(RemoteProjectListActivity.this.getApplicationContext(), R.string.errorCouldntLoadProjectList, 
    						Toast.LENGTH_SHORT).show();
    				return;
    			}
    			
    			// Only STATUS_OK (owner) and DOESNT_OWN_PROJECT (not owner) lead to the dialog;
    			// any other status ends silently.
    			if (sr.status.equals(Constant.STATUS_OK))
    			{
    				// the user owns the project
    				RemoteProjectListActivity.this.isUserOwner = true;
    			}
    			else if (sr.status.equals(Constant.STATUS_PROJECT_USER_DOESNT_OWN_PROJECT))
    			{
    				RemoteProjectListActivity.this.isUserOwner = false;
    			}
    			else if (sr.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
    			{
    				Log.w(TAG, "[handleProjectListItemLongClick] Session timed out.");
    				finish();
    				return;
    			}
    			else
    			{
    				// no error handling, do not show the dialog
    				return;
    			}
    			
    			RemoteProjectListActivity.this.showProjectHandleDialog(RemoteProjectListActivity.this.isUserOwner);
			}

			@Override
			public void onResult(Object sr, Exception ex)
			{
				// The task reports an untyped result, and it is cast here, so the task must
				// deliver a StatusResult.
				handleResult((StatusResult) sr, ex);
			}
		});
    }

	@Override
	protected void handleProjectNewClick(View v) 
	{
		// check if adapter and SystemInformation is ready
		if (arrayAdapter == null || SystemInformation.getInstance() == null)
		{
			Toast.makeText(this, R.string.errorProjectCouldNotBeCreated, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// check if limit is reached
		if (arrayAdapter.getCount() >= SystemInformation.getInstance().getLimit())
        {
            showAddProjectNotAllowedDialog();
            return;
        }
		
		try 
		{
			EditText projectNew = (EditText) findViewById(R.id.tfProjectNew);
			// Trimmed, so leading or trailing spaces affect neither validation nor the name that
			// is sent.
			String projectName = projectNew.getText().toString().trim();
	
			// be sure the project name is valid
			if (!Validator.isValidProjectName(projectName)) 
			{
				Toast toast = Toast.makeText(this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong,
						2, 48),
						Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
	
			// get the language of the app
			String lang = Global.getLanguage(getApplicationContext());
			
	        CreateProjectData project = new CreateProjectData();
	        project.lang = lang;
	        project.name = projectName;
	        
	        // The action bundles this activity, the progress text and the request data, and
	        // CreateProjectTask runs it; this method never changes the list itself.
	        CreateProjectRemoteAction action = new CreateProjectRemoteAction(this,
	        		getResources().getString(R.string.dialogCreatingProject), project);

	        CreateProjectTask task = new CreateProjectTask(action);	        
	        task.execute();
		}
		catch (Exception e) 
		{
			// Exceptions are only logged here; no toast tells the user.
			Log.e(TAG, "Could not add new project.", e);
		}
	}

	@Override
	public void handleRemoveRemoteProject(StatusResult sr)
	{
		Toast toast = null;
		// A null result or null status falls through to the generic remove error.
		if (sr != null && sr.status != null)
		{
			if (sr.status.equals(Constant.STATUS_OK))
			{
				ListView lv = (ListView) findViewById(R.id.lvProjects);
	            // On success the row at Global.projectlist_position is removed, so that position
	            // must still refer to the deleted project when the result arrives.
	            RemoteProject item = (RemoteProject) lv.getItemAtPosition(Global.projectlist_position);
		        
	            // just remove the project and do not exit the activity
	            arrayAdapter.remove(item);
				
				return;
			}
			else if (sr.status.equals(Constant.STATUS_SHARE_NOT_WRITABLE))
			{
				toast = Toast.makeText(this, R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT);
			}
			else if (sr.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
			{
				Log.w(TAG, "[handleRemoveRemoteProject] Session timed out.");
				finish();
				return;
			}
			else
			{
				toast = Toast.makeText(this, R.string.errorCouldntRemoveProject, Toast.LENGTH_SHORT);
			}
		}
		else
		{
			toast = Toast.makeText(this, R.string.errorCouldntRemoveProject, Toast.LENGTH_SHORT);
		}
		
		toast.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		// A non-null bundle means the activity is being recreated; the three fields are restored
		// from the keys that onSaveInstanceState wrote.
		if (savedInstanceState != null)
		{
			Log.i(TAG, "Restore from previously saved instance");
			
			collaborators = new ArrayList<ShareData>(Arrays.asList(SERIALIZER.a(
					savedInstanceState.getString(STATE_SHARE_DATA), ShareData[].class)));
			currentShareIndex = savedInstanceState.getInt(STATE_SHARE_INDEX);
			isUserOwner = savedInstanceState.getBoolean(STATE_IS_USER_OWNER);
		}
		else
		{
			Log.i(TAG, "Created the first time: Use default values");
			
			// First start: empty collaborator list, index 0, and not owner until a long press
			// checks ownership.
			collaborators = new ArrayList<ShareData>();
			currentShareIndex = 0;
			isUserOwner = false;
		}		
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The collaborator list is stored as a string under STATE_SHARE_DATA; the fields are
		// written before super is called.
		outState.putString(STATE_SHARE_DATA, SERIALIZER.a(collaborators));
		outState.putInt(STATE_SHARE_INDEX, currentShareIndex);
		outState.putBoolean(STATE_IS_USER_OWNER, isUserOwner);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void removeCurrentProject()
	{
		try
		{
			ListView lv = (ListView) findViewById(R.id.lvProjects);
            RemoteProject project = (RemoteProject) lv.getItemAtPosition(Global.projectlist_position);
	
	        RemoveProjectData rpd = new RemoveProjectData();
	        // Concatenating with an empty string turns the numeric id into text for this request
	        // type; the other request types in this file are given getId() directly.
	        rpd.project = "" + project.getId();
	        
	        RemoveProjectRemoteAction action = new RemoveProjectRemoteAction(RemoteProjectListActivity.this,
	        		getResources().getString(R.string.dialogRemovingProject), rpd);
	        RemoveProjectTask task = new RemoveProjectTask(action);
	        task.execute();
		}
		catch (Exception e)
		{
			// A failure while building or starting the request is logged and shown as a
			// remove-error toast.
			Log.e(TAG, "Could not remove project.", e);
			Toast.makeText(this, R.string.errorCouldntRemoveProject, Toast.LENGTH_SHORT).show();
			
		}
	}
	
	/**
	 * Takes the project as a parameter instead of reading Global.projectlist_position, and on
	 * success removes that same object from the adapter.
	 */
	public void removeCurrentSharedProject(final RemoteProject project)
	{
        RemoveCollaboratedShareData rcsd = new RemoveCollaboratedShareData();
		rcsd.project = project.getId();
		
		showWait(R.string.dialogEndShareProject);		
		new RemoveCollaboratedShareRemoteTask(Remote.getInstance(getApplicationContext())).start(new RemoveCollaboratedShareData[] { rcsd }, new BaseAsyncCallback() {

			public void handleResult(StatusResult sr, Exception ex)
			{
				RemoteProjectListActivity.this.dismissWait();
			
				if (ex != null)
				{
					Toast.makeText(RemoteProjectListActivity.this.getApplicationContext(), 
							RemoteProjectListActivity.this.getString(R.string.errorCouldntRemoveCollaboratedShare), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (sr.status == null)
				{
					// something bad happened
					Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntRemoveCollaboratedShare, 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// On success the entry is only removed from the adapter; no toast confirms it.
				if (sr.status.equals(Constant.STATUS_OK))
				{
					// just remove the project and do not exit the activity
		            arrayAdapter.remove(project);
				}
				else if (sr.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
				{
					Log.w(TAG, "[renameProject] Session timed out.");
					finish();
				}
				else
				{
					// something bad happened
					Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntRemoveCollaboratedShare, 
							Toast.LENGTH_SHORT).show();		
				}				
			}

			@Override
			public void onResult(Object sr, Exception ex)
			{
				handleResult((StatusResult) sr, ex);
			}
		});	
	}
	
	@Override
	public void renameProject(final String newName)
	{
		// The name is checked locally before any request, but the server can still reject it with
		// INVALID_NAME or EXISTS, which the callback handles.
		if (!Validator.isValidProjectName(newName))
        {
            Toast toast = Toast.makeText(this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong,
					2, 48), 
					Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

		ListView lv = (ListView) findViewById(R.id.lvProjects);
        // Captured as final, so the callback renames this exact object even if the selection
        // changes while the request runs.
        final RemoteProject project = (RemoteProject) lv.getItemAtPosition(Global.projectlist_position);
						
		RenameProjectData rpd = new RenameProjectData();
		rpd.id = project.getId();
        rpd.name = newName;
        
        showWait(R.string.dialogRenamingProject);
		new RenameProjectRemoteTask(Remote.getInstance(getApplicationContext())).start(new RenameProjectData[] { rpd }, new BaseAsyncCallback() {

			public void handleResult(StatusResult sr, Exception ex)
			{
				RemoteProjectListActivity.this.dismissWait();
			
				if (ex != null)
				{
					Toast.makeText(RemoteProjectListActivity.this.getApplicationContext(), 
							RemoteProjectListActivity.this.getString(R.string.errorNoInternetConnection), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (sr.status == null)
				{
					Toast.makeText(RemoteProjectListActivity.this, R.string.errorNoInternetConnection, 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (sr.status.equals(Constant.STATUS_OK))
				{
					// The adapter's object is renamed in place and the list re-sorted, because the
					// new name can move it; renaming "Zeta" to "Alpha" moves it to the top.
					project.setName(newName);
					
					arrayAdapter.sort(new ProjectNameComparator());
					arrayAdapter.notifyDataSetChanged();
				}
				else if (sr.status.equals(Constant.STATUS_PROJECT_INVALID_NAME))
				{
					Toast.makeText(RemoteProjectListActivity.this, RemoteProjectListActivity.this.getString(
							R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2, 48), 
							Toast.LENGTH_SHORT).show();
				}
				else if (sr.status.equals(Constant.STATUS_PROJECT_EXISTS))
				{
					Toast.makeText(RemoteProjectListActivity.this, R.string.projectWithNameAlreadyExists, Toast.LENGTH_SHORT).show();
				}
				else if (sr.status.equals(Constant.STATUS_SHARE_NOT_WRITABLE))
				{
					Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT).show();
				}
				else if (sr.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
				{
					// A status not matched by any branch shows nothing, and the wait dialog is
					// already dismissed.
					Log.w(TAG, "[renameProject] Session timed out.");
					finish();
				}
			}

			@Override
			public void onResult(Object sr, Exception ex)
			{
				handleResult((StatusResult) sr, ex);
			}
		});
	}

	public void setCollaborators(ArrayList<ShareData> collaborators) { this.collaborators = collaborators; }
	
	public void setCurrentShareIndex(int currentShareIndex) { this.currentShareIndex = currentShareIndex; }
	
	public void shareSelectedProjectTo(final String username, final boolean isReadOnly) 
	{
		// names shorter than four characters are not sent
		if (username.length() < 4)
		{
			return;
		}
		
		ListView lv = (ListView) findViewById(R.id.lvProjects);
		final RemoteProject project = (RemoteProject) lv.getItemAtPosition(Global.projectlist_position);

		AddShareData asd = new AddShareData();
		asd.username = username;
		asd.project = project.getId();
		asd.isReadOnly = isReadOnly;
		
		showWait(R.string.dialogSharingProject);
		new AddShareRemoteTask(Remote.getInstance(getApplicationContext())).start(new AddShareData[] { asd }, new BaseAsyncCallback() {

			public void handleResult(StatusResult sr, Exception ex)
			{
				RemoteProjectListActivity.this.dismissWait();
				
				if (ex != null)
				{
					Toast.makeText(RemoteProjectListActivity.this.getApplicationContext(), 
							RemoteProjectListActivity.this.getString(R.string.errorCouldntShareProject), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				Toast toast = null;
				
				if (sr.status != null)
				{	
					if (sr.status.equals(Constant.STATUS_OK))
					{
						toast = Toast.makeText(RemoteProjectListActivity.this, 
								RemoteProjectListActivity.this.getString(R.string.projectIsNowSharedTo, username), Toast.LENGTH_SHORT);
						
						// State and redraw change only on the first share; sharing with a second
						// user finds the project already Shared and skips the refresh.
						if (project.getProjectState() != ProjectState.Shared)
						{
							project.setProjectState(ProjectState.Shared);
							arrayAdapter.notifyDataSetChanged();
						}
					}
					else if (sr.status.equals(Constant.STATUS_SHARE_USER_NOT_EXISTS))
					{
						toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorUserDoesntExist, Toast.LENGTH_SHORT);
					}
					else if (sr.status.equals(Constant.STATUS_SHARE_NOT_ALLOWED_YOURSELF))
					{
						toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorCantShareToYourself, Toast.LENGTH_SHORT);
					}
					else if (sr.status.equals(Constant.STATUS_SHARE_USER_ALREADY_AUTHORIZED))
					{
						toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorUserIsAlreadyCollaborator, Toast.LENGTH_SHORT);
					}
					else if (sr.status.equals(Constant.STATUS_SHARE_MAX_EXCEEDED))
					{
						// This error uses a long toast; the other share errors use short ones.
						toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorMaximumCollaborationsReached, Toast.LENGTH_LONG);
					}
					else if (sr.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
					{
						Log.w(TAG, "[shareSelectedProjectTo] Session timed out.");
						finish();
						return;
					}
					else
					{
						toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntShareProject, Toast.LENGTH_SHORT);
					}
				}
				else
				{
					// something bad happened
					toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntShareProject, Toast.LENGTH_SHORT);
				}
				
				// if it is not described in the if statements above, a toast is shown to inform the user
				if (toast != null)
				{
					toast.show();
				}
			}

			@Override
			public void onResult(Object sr, Exception ex)
			{
				handleResult((StatusResult) sr, ex);
			}
		});
	}
	
	/**
	 * collID is an index into collaborators, not a server id; the server id comes from that
	 * entry's getId(), and an out-of-range index throws before any request is sent.
	 */
	public void unshareSelectedProjectFrom(final int collID)
	{
		ListView lv = (ListView) findViewById(R.id.lvProjects);
		final RemoteProject project = (RemoteProject) lv.getItemAtPosition(Global.projectlist_position);

		RemoveOwnedShareData rosd = new RemoveOwnedShareData();
		rosd.project = project.getId();
		rosd.collaborator = collaborators.get(collID).getId();
		
		new RemoveOwnedShareRemoteTask(Remote.getInstance(getApplicationContext())).start(new RemoveOwnedShareData[] { rosd }, new BaseAsyncCallback() {			

			public void handleResult(StatusResult sr, Exception ex)
			{
				RemoteProjectListActivity.this.dismissWait();
				
				if (ex != null)
				{
					Toast.makeText(RemoteProjectListActivity.this.getApplicationContext(), 
							RemoteProjectListActivity.this.getString(R.string.errorCouldntUnshareProject), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (sr.status != null)
				{				
					if (sr.status.equals(Constant.STATUS_OK))
					{
						// The name is read from collaborators when the result arrives, so the
						// entry at collID must still be the unshared user at that time.
						Toast.makeText(RemoteProjectListActivity.this, RemoteProjectListActivity.this.getString(R.string.projectIsNotSharedToAnymore, 
								collaborators.get(collID).getName()), Toast.LENGTH_SHORT).show();
						// The shared selection index returns to the first entry after a successful
						// unshare.
						setCurrentShareIndex(0);
						
						// collaborators is not changed here, so a size of 1 means its only
						// collaborator was just removed and the project becomes NotShared; with
						// two entries it stays Shared.
						if (collaborators.size() == 1)
						{
							project.setProjectState(ProjectState.NotShared);
							arrayAdapter.notifyDataSetChanged();
						}
						
						return;
					}
					else if (sr.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
					{
						Log.w(TAG, "[unshareSelectedProjectFrom] Session timed out.");
						finish();
						return;
					}
				}
				
				// something bad happened
				Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntUnshareProject, Toast.LENGTH_SHORT).show();		
			}

			@Override
			public void onResult(Object sr, Exception ex)
			{
				handleResult((StatusResult) sr, ex);
			}
		});
	}
}
