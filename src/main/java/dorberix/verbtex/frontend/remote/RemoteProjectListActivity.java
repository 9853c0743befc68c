/*
 * Lists the user's remote projects and turns list clicks, menu choices and dialog callbacks into
 * background requests for creating, removing, renaming, sharing, unsharing and importing projects.
 * ProjectListActivity supplies the list and adapter; this class supplies the remote list task and
 * reacts to each request's status code with a toast, an adapter update, or finish() when the
 * status says the user is not logged in. Most actions act on the item at
 * Global.projectlist_position, which must still point at the intended project when a result comes
 * back. The collaborator list, share-dialog index and ownership flag are kept in fields and
 * carried across recreation through onSaveInstanceState and onCreate.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.asynctask.CreateProjectTask;
import dorberix.verbtex.backend.asynctask.RemoveProjectTask;
import dorberix.verbtex.backend.model.AddShareData;
import dorberix.verbtex.backend.model.CreateProjectData;
import dorberix.verbtex.backend.model.CreateProjectResult;
import dorberix.verbtex.backend.model.RemoveCollaboratedShareData;
import dorberix.verbtex.backend.model.RemoveOwnedShareData;
import dorberix.verbtex.backend.model.RemoveProjectData;
import dorberix.verbtex.backend.model.RenameProjectData;
import dorberix.verbtex.backend.model.ShareData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.UserOwnsProjectData;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.local.GetProjectListLocalTask;
import dorberix.verbtex.backend.task.remote.AddShareRemoteTask;
import dorberix.verbtex.backend.task.remote.GetProjectListRemoteTask;
import dorberix.verbtex.backend.task.remote.RemoveCollaboratedShareRemoteTask;
import dorberix.verbtex.backend.task.remote.RemoveOwnedShareRemoteTask;
import dorberix.verbtex.backend.task.remote.RenameProjectRemoteTask;
import dorberix.verbtex.backend.task.remote.UserOwnsProjectRemoteTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.ProjectNameComparator;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.ProjectPermission;
import dorberix.verbtex.domain.ProjectState;
import dorberix.verbtex.domain.remote.RemoteProject;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.ICopyToLocalModeHandler;
import dorberix.verbtex.frontend.ProjectListActivity;
import dorberix.verbtex.frontend.dialog.DialogCopyProjectToCloudMode;
import dorberix.verbtex.frontend.dialog.DialogProjectHandleCloud;
import dorberix.verbtex.frontend.handler.ICreateProjectRemoteHandler;
import dorberix.verbtex.frontend.handler.IRemoveProjectRemoteHandler;

public class RemoteProjectListActivity extends ProjectListActivity implements ICreateProjectRemoteHandler, IRemoveProjectRemoteHandler, ICopyToLocalModeHandler {

    /**
     * One logger shared by all instances; the handlers write session timeouts and failures to it.
     */
    private final static ILogger logger = LogManager.getLogger();

    /**
     * Bundle keys used by onSaveInstanceState to store the collaborator list as JSON, the share
     * index and the ownership flag; onCreate reads the same keys back.
     */
    private final String STATE_SHARE_DATA = "stateShareData";
    private final String STATE_SHARE_INDEX = "stateShareIndex";
    private final String STATE_IS_USER_OWNER = "stateIsUserOwner";

    /**
     * Result of the latest ownership check from a long click. It is true only after a STATUS_OK
     * answer, and it is passed to the project handle dialog.
     */
    private boolean isUserOwner = false;
    // List of all collaborators of a project. Used for "share project" dialog.
    private ArrayList<ShareData> collaborators = new ArrayList<>();
    // Current index of "share project" dialog
    private int currentShareIndex = 0;

    /**
     * Starts a task to get the list of all local projects.
     */
    private void importLocalModeProject() {
        // The callback dismisses this wait dialog before doing anything else, so the dialog closes
        // on success and on failure.
        showWait(R.string.loadingProjectsPleaseWait);

        GetProjectListLocalTask task = new GetProjectListLocalTask(getApplicationContext());
        // The callback gets either the project list or an exception; when e is non-null, projects
        // is not read at all.
        task.start(new Void[0], (projects, e) -> {
            dismissWait();
            if (e != null) {
                // An ApplicationException is treated as an expired session and is only logged,
                // with no toast; any other exception shows a short error. In both cases the return
                // stops the copy dialog from opening.
                if (e instanceof ApplicationException) {
                    logger.warn("[executeGetProjectListTask] Session timed out.");
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.errorCouldntLoadProjectList),
                            Toast.LENGTH_SHORT
                    ).show();
                }
                return;
            }

            // Only the names go to the dialog, in list order; for example, local projects "a" and
            // "b" become the array {"a", "b"}.
            List<String> projectNames = new ArrayList<>();
            for (ProjectBase projectBase : projects) {
                projectNames.add(projectBase.getName());
            }

            showCopyProjectToCloudModeDialog(projectNames.toArray(new String[0]));
        });
    }

    private void showCopyProjectToCloudModeDialog(String[] projectNames) {
        // With no local projects there is nothing to copy, so no dialog opens and the user sees no
        // message.
        if (projectNames.length == 0) {
            return;
        }

        DialogCopyProjectToCloudMode newFragment = new DialogCopyProjectToCloudMode();
        // The names travel as fragment arguments in a Bundle, which Android keeps when it
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putStringArray("projects", projectNames);
        newFragment.setArguments(args);

        tryShowDialog(newFragment, "DialogCopyProjectToCloudMode");
    }

    /**
     * Opened only after the ownership check in handleProjectListItemLongClick; the dialog receives
     * that result under the key "isUserOwner".
     */
    private void showProjectHandleDialog(boolean isUserOwner) {
        DialogProjectHandleCloud newFragment = new DialogProjectHandleCloud();
        Bundle args = new Bundle();
        args.putBoolean("isUserOwner", isUserOwner);
        newFragment.setArguments(args);
        tryShowDialog(newFragment, "DialogProjectHandleCloud");
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the state that
     * onSaveInstanceState stores.
     */
    public ArrayList<ShareData> getCollaborators() {
        return collaborators;
    }

    /**
     * Index into collaborators used by the share dialog; a successful unshare sets it back to 0.
     */
    public int getCurrentShareIndex() {
        return currentShareIndex;
    }

    @Override
    protected String getPlace() {
        // Marks this list as the remote place for the base list activity.
        return Constant.PLACE_REMOTE;
    }

    @Override
    protected BaseAsyncTask<Void, Vector<ProjectBase>> getProjectListTask() {
        // The base activity runs this task to fill the list, so the entries here come from the
        // remote side rather than local storage.
        return new GetProjectListRemoteTask(getApplicationContext());
    }

    /**
     * Reads the item at Global.projectlist_position. It returns null only when the layout has no
     * lvProjects view, and the cast expects the adapter to hold RemoteProject items.
     */
    public RemoteProject getSelectedProject() {
        ListView lvProjects = findViewById(R.id.lvProjects);
        if (lvProjects == null) {
            return null;
        }
        return (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);
    }

    @Override
    public void handleCopyToLocalMode(StatusResult result) {
        // The generic error text stays in place for any status that none of the branches below
        // match.
        int text = R.string.copyToLocalModeError;

        if (result.status.equals(Constant.STATUS_OK)) {
            text = R.string.copyToLocalModeSuccess;
        } else if (result.status.equals(Constant.STATUS_NO_INTERNET_CONNECTION)) {
            text = R.string.errorNoInternetConnection;
        } else if (result.status.equals(Constant.STATUS_PROJECT_EXISTS)) {
            text = R.string.copyToLocalModeProjectAlreadyExists;
        } else if (result.status.equals(Constant.STATUS_ZIP_PROCESSING)) {
            text = R.string.copyToLocalModeProjectAlreadyStarted;
        } else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
            // A not-logged-in status closes the activity with no toast; the return skips the toast
            // at the end.
            logger.warn("[handleCopyToLocalMode] Session timed out.");
            finish();
            return;
        }

        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleCreateRemoteProject(CreateProjectResult result) {
        Toast toast;

        logger.debug("Create project result: " + result.status);

        // A null status counts as a creation failure. Any unrecognised non-null status falls
        // through to the no-internet message.
        if (result.status != null) {
            if (result.status.equals(Constant.STATUS_OK)) {
                try {
                    // Adds the new entry locally from the id and name the server returned, instead
                    // of reloading the whole list. New projects start NotShared and Writable. If
                    // newProjectId is not a number, for example "abc", parseLong throws and the
                    // user sees the creation error.
                    RemoteProject project = new RemoteProject(Long.parseLong(result.newProjectId), result.newProjectName, ProjectState.NotShared, ProjectPermission.Writable);
                    project.setStrings(getString(R.string.sharedInBraces), getString(R.string.byReadOnlyInBraces), getString(R.string.byInBraces));
                    arrayAdapter.add(project);
                    // Sorting with ProjectNameComparator moves the new entry to its place in order
                    // rather than leaving it at the end; notifyDataSetChanged then redraws the
                    // list.
                    arrayAdapter.sort(new ProjectNameComparator());
                    arrayAdapter.notifyDataSetChanged();
                    // A successful creation shows no toast; the new row is the only feedback.
                    return;
                } catch (NumberFormatException e) {
                    logger.error(e, "Could not create project.");
                }
                // Reached only when the returned id could not be parsed.
                toast = Toast.makeText(this, R.string.errorCouldntCreateProject, Toast.LENGTH_SHORT);
            } else if (result.status.equals(Constant.STATUS_PROJECT_INVALID_NAME)) {
                // The minimum name length is inserted into the message text.
                toast = Toast.makeText(this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, Constant.MIN_PROJECTNAME_LENGTH), Toast.LENGTH_LONG);
            } else if (result.status.equals(Constant.STATUS_PROJECT_EXISTS)) {
                toast = Toast.makeText(this, getString(R.string.projectWithNameAlreadyExists), Toast.LENGTH_SHORT);
            } else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                logger.warn("[handleCreateRemoteProject] Session timed out.");
                finish();
                return;
            } else {
                toast = Toast.makeText(this, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT);
            }
        } else {
            toast = Toast.makeText(this, R.string.errorCouldntCreateProject, Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    @Override
    protected void handleProjectListItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            ListView lvProjects = findViewById(R.id.lvProjects);
            // A plain click uses the clicked position i. The long click and the other actions use
            // Global.projectlist_position instead.
            ProjectBase project = (ProjectBase) lvProjects.getItemAtPosition(i);
            // Items that are not valid are ignored without a message.
            if (!project.isValid()) {
                return;
            }

            Bundle b = new Bundle();
            b.putSerializable("project", project);
            // The editor receives a "limit" of 0 when Validator.isVerbTeXPro() is true and 4
            // otherwise.
            b.putInt("limit", Validator.isVerbTeXPro() ? 0 : 4);

            Intent newEditorIntent = new Intent(this, dorberix.verbtex.frontend.remote.RemoteEditorActivity.class);
            newEditorIntent.putExtras(b);
            startActivity(newEditorIntent);
        } catch (Exception e) {
            logger.error(e, "Could not change and load project");
            Toast.makeText(this, R.string.errorCouldntLoadProject, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void handleProjectListItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        ListView lvProjects = findViewById(R.id.lvProjects);

        // currently selected project
        RemoteProject project = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);

        // The remote task takes an array of parameters; this single entry carries only the project
        // id.
        UserOwnsProjectData[] userOwnsProjectData = new UserOwnsProjectData[1];
        userOwnsProjectData[0] = new UserOwnsProjectData();
        userOwnsProjectData[0].project = project.getId();
        showWait(R.string.dialogLoadingProjects);
        // The server is asked about ownership on every long click, so the handle dialog reflects
        // its current answer and not a cached value.
        new UserOwnsProjectRemoteTask(Remote.getInstance(getApplicationContext())).start(userOwnsProjectData, new BaseAsyncCallback<StatusResult>() {
            @Override
            public void onResult(StatusResult result, Exception e) {
                dismissWait();
                if (e != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntLoadProjectList), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only STATUS_OK and STATUS_PROJECT_USER_DOESNT_OWN_PROJECT reach the dialog. A
                // null status shows a toast, not-logged-in finishes the activity, and any other
                // status returns with no message.
                if (result.status == null) {
                    Toast.makeText(getApplicationContext(), R.string.errorCouldntLoadProjectList, Toast.LENGTH_SHORT).show();
                    return;
                } else if (result.status.equals(Constant.STATUS_OK)) {
                    // The answer is kept in the field, so it is saved in onSaveInstanceState along
                    // with the share state.
                    isUserOwner = true;
                } else if (result.status.equals(Constant.STATUS_PROJECT_USER_DOESNT_OWN_PROJECT)) {
                    isUserOwner = false;
                } else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                    logger.warn("[handleProjectListItemLongClick] Session timed out.");
                    finish();
                    return;
                } else {
                    return;
                }

                showProjectHandleDialog(isUserOwner);
            }
        });
    }

    @Override
    protected void handleProjectNewClick(View view) {
        // Without an adapter the new project has no list to go into, so creation is refused before
        // any request is made.
        if (arrayAdapter == null) {
            Toast.makeText(this, R.string.errorProjectCouldNotBeCreated, Toast.LENGTH_SHORT).show();
            return;
        }

        // user has PRO version, or has less than the maximum allowed projects
        if (Validator.isVerbTeXPro() || !(arrayAdapter.getCount() >= 4)) {
            // Example: a non-Pro user with 4 listed projects fails the check, since 4 >= 4, and
            // gets the maximum dialog; with 3 listed projects the request goes ahead.
            try {
                // create project with name specified in text field
                EditText etName = findViewById(R.id.tfProjectNew);
                // Trimming keeps surrounding spaces out of validation and out of the stored name;
                // "  ab " becomes "ab".
                String projectName = etName.getText().toString().trim();

                // This local check runs before any request. The server can still answer
                // STATUS_PROJECT_INVALID_NAME, which handleCreateRemoteProject reports.
                if (Validator.isValidProjectName(projectName)) {
                    CreateProjectData createProjectData = new CreateProjectData();
                    // The app language from Global.getLanguage is sent along with the name.
                    createProjectData.lang = Global.getLanguage(getApplicationContext());
                    createProjectData.name = projectName;
                    // The action receives this activity, which implements
                    // ICreateProjectRemoteHandler, together with the wait text shown while the
                    // task runs.
                    CreateProjectRemoteAction a = new CreateProjectRemoteAction(this, getResources().getString(R.string.dialogCreatingProject), createProjectData);
                    CreateProjectTask t = new CreateProjectTask(a);
                    t.execute();
                } else {
                    Toast.makeText(this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, Constant.MIN_PROJECTNAME_LENGTH), Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (Exception e) {
                // A failure while preparing the request is only logged; the user sees no toast.
                logger.error(e, "Could not add new project.");
            }
        } else {
            // The same cap of 4 is put into the message text.
            showMaximumReachedDialog(String.format(getString(R.string.errorMaximumReachedProjects), 4));
        }
    }

    @Override
    public void handleRemoveRemoteProject(StatusResult result) {
        Toast toast;

        // A null result is handled here as well as a null status; both lead to the generic removal
        // error.
        if (result != null && result.status != null) {
            if (result.status.equals(Constant.STATUS_OK)) {
                ListView lvProjects = findViewById(R.id.lvProjects);
                // The removed item is looked up again by Global.projectlist_position when the
                // result arrives, so that position must still point at the same project by then.
                RemoteProject project = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);
                // Success removes the row with no toast; ArrayAdapter.remove notifies the list
                // itself by default.
                arrayAdapter.remove(project);
                return;
            }

            if (result.status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
                toast = Toast.makeText(this, R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT);
            } else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                logger.warn("[handleRemoveRemoteProject] Session timed out.");
                finish();
                return;
            } else {
                toast = Toast.makeText(this, R.string.errorCouldntRemoveProject, Toast.LENGTH_SHORT);
            }
        } else {
            toast = Toast.makeText(this, R.string.errorCouldntRemoveProject, Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read previously saved state values
        if (savedInstanceState != null) {
            logger.info("Restore from previously saved instance");
            // Rebuilds collaborators from the JSON string written by onSaveInstanceState.
            // Arrays.asList returns a fixed-size list, so the result is copied into a new
            // ArrayList that can still grow and shrink.
            collaborators = new ArrayList<>(Arrays.asList(BaseActivity.SERIALIZER.fromJson(savedInstanceState.getString(STATE_SHARE_DATA), ShareData[].class)));
            currentShareIndex = savedInstanceState.getInt(STATE_SHARE_INDEX);
            isUserOwner = savedInstanceState.getBoolean(STATE_IS_USER_OWNER);
        } else {
            logger.info("Created the first time: Use default values");
            // On first creation the fields get the same defaults as their initializers.
            collaborators = new ArrayList<>();
            currentShareIndex = 0;
            isUserOwner = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class still sees every item, but its return value is ignored; this method
        // reports true only for the import item.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.menuItemImport) {
            importLocalModeProject();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save state values
        savedInstanceState.putString(STATE_SHARE_DATA, BaseActivity.SERIALIZER.toJson(collaborators));
        // The index and flag are stored as plain values; onCreate reads them back with the
        // matching keys.
        savedInstanceState.putInt(STATE_SHARE_INDEX, currentShareIndex);
        savedInstanceState.putBoolean(STATE_IS_USER_OWNER, isUserOwner);
        // The base state is saved after this class's values are added to the same Bundle.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void removeCurrentProject() {
        try {
            ListView lvProjects = findViewById(R.id.lvProjects);
            RemoteProject project = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);
            RemoveProjectData removeProjectData = new RemoveProjectData();
            // The id is turned into a string by concatenation; for example, 42 becomes "42".
            removeProjectData.project = "" + project.getId();
            // The action receives this activity, which implements IRemoveProjectRemoteHandler, and
            // the outcome comes back in handleRemoveRemoteProject.
            RemoveProjectRemoteAction a = new RemoveProjectRemoteAction(this, getResources().getString(R.string.dialogRemovingProject), removeProjectData);
            RemoveProjectTask removeProjectTask = new RemoveProjectTask(a);
            removeProjectTask.execute();
        } catch (Exception e) {
            // The error toast here covers failures while preparing the request, such as a failed
            // cast; server errors are reported by handleRemoveRemoteProject.
            logger.error(e, "Could not remove project.");
            Toast.makeText(this, R.string.errorCouldntRemoveProject, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The project is passed in rather than read from the list position, and the callback captures
     * it, so the adapter removes that exact object.
     */
    public void removeCurrentSharedProject(RemoteProject project) {
        RemoveCollaboratedShareData[] data = new RemoveCollaboratedShareData[1];
        data[0] = new RemoveCollaboratedShareData();
        data[0].project = project.getId();
        showWait(R.string.dialogEndShareProject);
        new RemoveCollaboratedShareRemoteTask(Remote.getInstance(getApplicationContext())).start(data, new BaseAsyncCallback<StatusResult>() {
            @Override
            public void onResult(StatusResult result, Exception e) {
                dismissWait();
                // An exception shows the error directly. A null status, or any status other than
                // OK or not-logged-in, falls through to the same error toast below.
                if (e != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntRemoveCollaboratedShare), Toast.LENGTH_SHORT).show();
                } else {
                    if (result.status != null) {
                        if (result.status.equals(Constant.STATUS_OK)) {
                            // Leaving a share removes the project from this user's list; no toast
                            // is shown.
                            arrayAdapter.remove(project);
                            return;
                        } else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                            logger.warn("[renameProject] Session timed out.");
                            finish();
                            return;
                        }
                    }

                    Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntRemoveCollaboratedShare, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void renameProject(String newName) {
        // The name is checked before any request; an invalid name only shows the minimum-length
        // message.
        if (Validator.isValidProjectName(newName)) {
            ListView lvProjects = findViewById(R.id.lvProjects);
            RemoteProject project = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);

            RenameProjectData[] data = new RenameProjectData[1];
            data[0] = new RenameProjectData();

            data[0].id = project.getId();
            data[0].name = newName;
            showWait(R.string.dialogRenamingProject);
            new RenameProjectRemoteTask(Remote.getInstance(getApplicationContext())).start(data, new BaseAsyncCallback<StatusResult>() {
                @Override
                public void onResult(StatusResult result, Exception e) {
                    dismissWait();
                    // An exception, a null result or a null status are all reported as a missing
                    // internet connection.
                    if (e != null || result == null || result.status == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.errorNoInternetConnection), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (result.status.equals(Constant.STATUS_OK))
                    // make model change
                    {
                        // The project object is renamed in place, then the list is sorted again so
                        // the row moves to its new place in name order.
                        project.setName(newName);
                        arrayAdapter.sort(new ProjectNameComparator());
                        arrayAdapter.notifyDataSetChanged();
                    } else {
                        int messageId;
                        // This status returns early because its message needs the minimum length
                        // as a format argument, while the other statuses only choose a plain
                        // string id.
                        if (result.status.equals(Constant.STATUS_PROJECT_INVALID_NAME)) {
                            Toast.makeText(RemoteProjectListActivity.this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, Constant.MIN_PROJECTNAME_LENGTH), Toast.LENGTH_SHORT).show();
                            return;
                        } else if (result.status.equals(Constant.STATUS_PROJECT_EXISTS)) {
                            messageId = R.string.projectWithNameAlreadyExists;
                        } else if (result.status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
                            messageId = R.string.errorCouldntModifyProject;
                        } else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                            logger.warn("[renameProject] Session timed out.");
                            finish();
                            return;
                        } else {
                            // Statuses not listed here end without any message.
                            return;
                        }
                        Toast.makeText(RemoteProjectListActivity.this, messageId, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, Constant.MIN_PROJECTNAME_LENGTH), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public void setCollaborators(ArrayList<ShareData> collaborators) {
        // Replaces the reference entirely; getCollaborators and the next onSaveInstanceState then
        // use the new list.
        this.collaborators = collaborators;
    }

    public void setCurrentShareIndex(int currentShareIndex) {
        this.currentShareIndex = currentShareIndex;
    }

    public void shareSelectedProjectTo(String user, boolean isReadOnly) {
        // Usernames shorter than four characters are dropped with no request and no message; "abc"
        // does nothing, while "abcd" is sent.
        if (user.length() >= 4) {
            ListView lvProjects = findViewById(R.id.lvProjects);

            // currently selected project
            RemoteProject project = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);

            AddShareData[] data = new AddShareData[1];
            data[0] = new AddShareData();
            data[0].username = user;
            data[0].project = project.getId();
            // The read-only flag is sent as given; the project's own state only changes between
            // Shared and NotShared.
            data[0].isReadOnly = isReadOnly;
            showWait(R.string.dialogSharingProject);
            new AddShareRemoteTask(Remote.getInstance(getApplicationContext())).start(data, new BaseAsyncCallback<StatusResult>() {
                @Override
                public void onResult(StatusResult result, Exception e) {
                    dismissWait();
                    if (e != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntShareProject), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Toast toast;
                    if (result.status != null) {
                        if (result.status.equals(Constant.STATUS_OK)) {
                            // The username is put into the success message.
                            toast = Toast.makeText(RemoteProjectListActivity.this, getString(R.string.projectIsNowSharedTo, user), Toast.LENGTH_SHORT);

                            // The state is changed and the list redrawn only when the project is
                            // not already marked Shared, so repeated shares do not redraw it
                            // again.
                            if (project.getProjectState() != ProjectState.Shared) {
                                project.setProjectState(ProjectState.Shared);
                                arrayAdapter.notifyDataSetChanged();
                            }
                        } else if (result.status.equals(Constant.STATUS_SHARE_USER_NOT_EXISTS)) {
                            toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorUserDoesntExist, Toast.LENGTH_SHORT);
                        } else if (result.status.equals(Constant.STATUS_SHARE_NOT_ALLOWED_YOURSELF)) {
                            toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorCantShareToYourself, Toast.LENGTH_SHORT);
                        } else if (result.status.equals(Constant.STATUS_SHARE_USER_ALREADY_AUTHORIZED)) {
                            toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorUserIsAlreadyCollaborator, Toast.LENGTH_SHORT);
                        } else if (result.status.equals(Constant.STATUS_SHARE_MAX_EXCEEDED)) {
                            // This message uses the long duration, unlike the other share errors.
                            toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorMaximumCollaborationsReached, Toast.LENGTH_LONG);
                        } else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                            logger.warn("[shareSelectedProjectTo] Session timed out.");
                            finish();
                            return;
                        } else {
                            toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntShareProject, Toast.LENGTH_SHORT);
                        }
                    } else {
                        toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntShareProject, Toast.LENGTH_SHORT);
                    }

                    toast.show();
                }
            });
        }
    }

    /**
     * collaboratorIndex must be a valid index into collaborators, because the id lookup below runs
     * before any request is sent.
     */
    public void unshareSelectedProjectFrom(int collaboratorIndex) {
        ListView lvProjects = findViewById(R.id.lvProjects);
        // currently selected project
        RemoteProject project = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);

        // removing share
        RemoveOwnedShareData[] data = new RemoveOwnedShareData[1];
        data[0] = new RemoveOwnedShareData();
        data[0].project = project.getId();
        // The server receives the collaborator's id, while the success message below uses the same
        // entry's name.
        data[0].collaborator = collaborators.get(collaboratorIndex).getId();

        new RemoveOwnedShareRemoteTask(Remote.getInstance(getApplicationContext())).start(data, new BaseAsyncCallback<StatusResult>() {
            @Override
            public void onResult(StatusResult result, Exception e) {
                dismissWait();
                if (e != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntUnshareProject), Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast toast;
                if (result.status != null) {
                    if (result.status.equals(Constant.STATUS_OK)) {
                        // The collaborators list is read again when the result arrives, so it must
                        // not change while the request is running, or the name may belong to
                        // someone else.
                        toast = Toast.makeText(RemoteProjectListActivity.this, getString(R.string.projectIsNotSharedToAnymore, collaborators.get(collaboratorIndex).getName()), Toast.LENGTH_SHORT);
                        setCurrentShareIndex(0);
                        // The entry is not removed from collaborators here, so a size of 1 means
                        // the removed collaborator was the only one. For example, with one entry
                        // the project becomes NotShared; with three it stays Shared.
                        if (collaborators.size() == 1) {
                            // Remove shared project icon
                            project.setProjectState(ProjectState.NotShared);
                            arrayAdapter.notifyDataSetChanged();
                        }
                    } else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                        logger.warn("[unshareSelectedProjectFrom] Session timed out.");
                        finish();
                        return;
                    } else {
                        toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntUnshareProject, Toast.LENGTH_SHORT);
                    }
                } else {
                    toast = Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntUnshareProject, Toast.LENGTH_SHORT);
                }

                toast.show();
            }
        });
    }
}
