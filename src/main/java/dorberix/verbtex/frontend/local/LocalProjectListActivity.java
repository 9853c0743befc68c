/*
 * Lists local projects loaded by GetProjectListLocalTask and acts on them. A click opens the
 * project in LocalEditorActivity when the free-version limits allow it. The new-project action
 * creates a folder with a root document and an empty bibliography, and rename and remove act on
 * the folder of the entry at Global.projectlist_position. gitReceiver, registered in onCreate and
 * unregistered in onDestroy, passes Clone broadcasts to cloneRepository, which clones on a single
 * background thread, then shows the result and refreshes on the UI thread. Without the pro
 * version, opening is refused when more than four projects are listed, and creating when four or
 * more are listed.
 */
package dorberix.verbtex.frontend.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.local.GetProjectListLocalTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.ProjectNameComparator;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.frontend.GitActivity;
import dorberix.verbtex.frontend.ProjectListActivity;
import dorberix.verbtex.frontend.dialog.DialogGitClone;
import dorberix.verbtex.frontend.dialog.DialogProjectHandleLocal;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitCredentials;
import dorberix.verbtex.service.GitResult;
import dorberix.verbtex.service.GitService;

public class LocalProjectListActivity extends ProjectListActivity {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * One worker thread, so clones queue and run one after another; shutdown in onDestroy stops
     * new work but lets clones already submitted finish.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * DialogGitClone hands the clone over through the "update" broadcast with GitAction.Clone.
     */
    private final BroadcastReceiver gitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action on the same broadcast is ignored.
            if (GitAction.valueOf(intent.getIntExtra("action", -1)) == GitAction.Clone) cloneRepository(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the activity's lifetime and paired with the unregister in onDestroy, so
        // the receiver is not left attached to the LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(gitReceiver, new IntentFilter(Constant.ACTION_UPDATE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gitReceiver);
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * Clones into a new project folder in basePath off the UI thread, then reloads the list.
     */
    private void cloneRepository(Intent intent) {
        // Credentials are read on the UI thread, while url and basePath are read from the same
        // intent inside the background task.
        GitCredentials credentials = new GitCredentials(intent.getStringExtra("userName"), intent.getStringExtra("password"));
        showWait(R.string.git_please_wait);
        // The clone runs off the UI thread; dismissWait, the result display and refresh are posted
        // back with runOnUiThread because they touch views.
        executorService.execute(() -> {
            GitResult result = new GitResult(Injector.inject(GitService.class)
                    .clone(intent.getStringExtra("url"), new File(intent.getStringExtra("basePath")), credentials));
            runOnUiThread(() -> {
                dismissWait();
                GitActivity.showResult(this, result);
                refresh();
            });
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super runs first for its own handling, but its return value is dropped; this method
        // returns true only for the git clone item.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menuItemGitClone) {
            showGitClone();

            return true;
        } else return false;
    }

    @Override
    protected String getPlace() {
        return Constant.PLACE_LOCAL;
    }

    @Override
    protected BaseAsyncTask<Void, Vector<ProjectBase>> getProjectListTask() {
        return new GetProjectListLocalTask(getApplicationContext());
    }

    /**
     * Checks run in order: invalid project, project count, document count; only then is the editor
     * started. Any exception is logged and shown as a load-error toast.
     */
    @Override
    protected void handleProjectListItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        try
        {
            ListView lvProjects = findViewById(R.id.lvProjects);
            ProjectBase project = (ProjectBase) lvProjects.getItemAtPosition(pos);

            // check if project is valid
            if (!project.isValid()) return;

            // Check limit if we reached a certain amount of projects in free version.
            if (!Validator.isVerbTeXPro() && lvProjects.getAdapter().getCount() > 4) {
                // Counts every listed project, not just the clicked one: with five entries, 5 > 4
                // refuses to open any of them in the free version.
                showMaximumReachedDialog(String.format(getString(R.string.errorMaximumReachedProjects), 4));
                return;
            }

            // Only documents ending in DOCUMENT_TEX, case-insensitively, are counted, so
            // bibliographies don't count; three such documents trip the limit and two do not.
            int counter = 0;
            for (String document : project.getMetaDocuments()) {
                if (document.toLowerCase().endsWith(Constant.DOCUMENT_TEX))
                    counter++;
            }

            // check if we reached the maximum of documents per project
            if (!Validator.isVerbTeXPro() && counter > 2) {
                showMaximumReachedDialog(String.format(getString(R.string.errorMaximumReachedDocumentsPerProject), 2));
                return;
            }

            // if it was locally loaded, just give it to the editor activity
            Bundle extras = new Bundle();
            // The project is passed as a Serializable extra under "project", and "limit" is 0 for
            // pro and 2 otherwise.
            extras.putSerializable("project", project);
            extras.putInt("limit", Validator.isVerbTeXPro() ? 0 : 2);

            Intent intent = new Intent(this, LocalEditorActivity.class);
            intent.putExtras(extras);

            startActivity(intent);
        } catch (Exception e) {
            logger.error(e, "Could not load project.");

            Toast.makeText(this, R.string.errorCouldntLoadProject, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void handleProjectListItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The handle dialog reads the entry at Global.projectlist_position, not pos.
        showProjectHandleDialog();
    }

    /**
     * Creates <appDir>/<PLACE_LOCAL>/<name> with DOCUMENT_ROOT filled from the template and an
     * empty DOCUMENT_BIB_DEFAULT_FILENAME, then adds the project to the adapter in sorted order.
     * Each failed step picks its own toast, which is shown once at the end; only full success
     * returns without a toast.
     */
    @Override
    protected void handleProjectNewClick(View view) {
        File createdFolder = null;
        try {
            // Check limit if we reached amount of projects that
            // we can create (limited version).
            if (!Validator.isVerbTeXPro() && arrayAdapter.getCount() >= 4) {
                // Uses >=, unlike the click check: with four projects already listed, a fifth
                // cannot be created in the free version.
                showMaximumReachedDialog(String.format(getString(R.string.errorMaximumReachedProjects), 4));
                return;
            }

            EditText tfName = findViewById(R.id.tfProjectNew);

            // The name is trimmed before validation, and a null app directory produces the same
            // invalid-name toast.
            String name = tfName.getText().toString().trim();

            File location = AppFile.getAppDir(VerbTexApplication.getAppContext());
            Toast message;
            if (location == null || !Validator.isValidProjectName(name)) {
                message = Toast.makeText(this,
                        getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong,
                                Constant.MIN_PROJECTNAME_LENGTH),
                        Toast.LENGTH_SHORT);
            } else {
                File projects = new File(location.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + name);

                // An existing folder of that name gives the already-exists toast and nothing is
                // created.
                if (!projects.exists()) {
                    boolean created = projects.mkdirs();
                    if (created) {
                        // Recorded only after mkdirs succeeded, so the catch block deletes a
                        // folder only if this call created it.
                        createdFolder = projects;
                        File rootFile = new File(location.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + name + File.separator + Constant.DOCUMENT_ROOT);
                        created = rootFile.createNewFile();
                        if (created) {
                            // get template text
                            String text = getString(R.string.templateNewProject);

                            // A PROJECT_TEMPLATE file in the PLACE_LOCAL folder, if it exists as a
                            // regular file, replaces the built-in template text.
                            File templateFile = new File(location.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + Constant.PROJECT_TEMPLATE);

                            if (templateFile.exists() && templateFile.isFile()) {
                                text = filesystem.getText(templateFile.getAbsolutePath());
                            }

                            try (FileWriter fileWriter = new FileWriter(rootFile)) {
                                fileWriter.append(text);
                            }

                            File bibFile = new File(location.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + name + File.separator + Constant.DOCUMENT_BIB_DEFAULT_FILENAME);
                            created = bibFile.createNewFile();
                            if (created) {
                                try (FileWriter fileWriter2 = new FileWriter(bibFile)) {
                                    fileWriter2.append(Constant.CHARACTER_EMPTY);
                                }

                                // Both created files are listed as meta documents, so the document
                                // count in handleProjectListItemClick sees the root document
                                // without a reload.
                                ProjectBase newProject = new LocalProject(-1, projects);
                                newProject.addMetaDocument(Constant.DOCUMENT_ROOT);
                                newProject.addMetaDocument(Constant.DOCUMENT_BIB_DEFAULT_FILENAME);

                                arrayAdapter.add(newProject);
                                arrayAdapter.sort(new ProjectNameComparator());
                                arrayAdapter.notifyDataSetChanged();

                                return;
                            } else
                                message = Toast.makeText(this, R.string.errorCouldntCreateBibliography, Toast.LENGTH_SHORT);
                        } else
                            message = Toast.makeText(this, R.string.errorCouldntCreateRootDocument, Toast.LENGTH_SHORT);
                    } else
                        message = Toast.makeText(this, R.string.errorCouldntCreateProjectDueToExternalStorage, Toast.LENGTH_SHORT);
                } else
                    message = Toast.makeText(this, getString(R.string.projectWithNameAlreadyExists), Toast.LENGTH_SHORT);
            }

            // Reached only from a failure branch, and each of those branches assigned message.
            message.show();
        } catch (Exception e) {
            // After an exception, the partly built folder is removed before the storage-error
            // toast is shown.
            logger.error(e, "Could not create project.");
            if (createdFolder != null && createdFolder.exists()) {
                filesystem.tryDeleteDirectory(createdFolder);
            }
            Toast.makeText(this, R.string.errorCouldntCreateProjectDueToExternalStorage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renames the folder of the entry at Global.projectlist_position; with no app directory or no
     * entry it returns without any feedback.
     */
    @Override
    public void renameProject(String newName) {
        LocalProject project = (LocalProject) ((ListView) findViewById(R.id.lvProjects)).getItemAtPosition(Global.projectlist_position);
        File fileAppDir = AppFile.getAppDir(VerbTexApplication.getAppContext());
        Toast message = null;

        if (fileAppDir == null || project == null) return;
        else if (!Validator.isValidProjectName(newName)) {
            message = Toast.makeText(this,
                    getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong,
                            Constant.MIN_PROJECTNAME_LENGTH),
                    Toast.LENGTH_SHORT);
        } else {
            File projectDir = new File(fileAppDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + project.getName());
            // The new folder sits next to the old one, and an existing folder of that name is
            // refused.
            File projectDirRenamed = new File(projectDir.getParent() + File.separator + newName);

            if (projectDirRenamed.exists()) {
                message = Toast.makeText(this, R.string.projectWithNameAlreadyExists, Toast.LENGTH_SHORT);
            } else {
                boolean renamed = projectDir.renameTo(projectDirRenamed);

                if (renamed) {
                    projectDirRenamed = new File(projectDir.getParent() + File.separator + newName);
                    // Removes an old compiled PDF named after the old project from the renamed
                    // folder; for the old name thesis this matches thesis followed by SUFFIX_PDF,
                    // or thesis_ followed by anything that ends in SUFFIX_PDF. project.getName()
                    // still holds the old name here because setName runs afterwards, and break
                    // stops after the first match, so at most one file is deleted.
                    File[] files = projectDirRenamed.listFiles();

                    // delete PDF file in the current folder
                    if (files != null) {
                        for (File file : files) {
                            // check pdf of latex compile pdf and delete file
                            if ((file.getName().startsWith(project.getName() + "_") && file.getName().endsWith(Constant.SUFFIX_PDF)) ||
                                    file.getName().equals(project.getName() + Constant.SUFFIX_PDF)) {
                                boolean deleted = file.delete();

                                if (!deleted) logger.error("Could not delete project: " + newName);

                                break;
                            }
                        }
                    }

                    // The model is updated only after the folder rename succeeded, and the list is
                    // resorted because the name changed.
                    project.setName(newName);
                    project.setPath(projectDirRenamed);
                    arrayAdapter.sort(new ProjectNameComparator());
                    arrayAdapter.notifyDataSetChanged();

                    return;
                } else
                    message = Toast.makeText(this, R.string.errorCouldntRenameProject, Toast.LENGTH_SHORT);
            }
        }
        // Reached only from the invalid-name, name-taken and rename-failed branches, each of which
        // set message.
        message.show();
    }

    /**
     * Deletes the whole project folder; the entry leaves the adapter only if deletion succeeded,
     * otherwise a toast asks for removal by hand.
     */
    @Override
    public void removeCurrentProject() {
        LocalProject project = (LocalProject) ((ListView) findViewById(R.id.lvProjects)).getItemAtPosition(Global.projectlist_position);
        File fileAppDir = AppFile.getAppDir(VerbTexApplication.getAppContext());
        if (fileAppDir != null && project != null) {
            File projectDir = new File(fileAppDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + project.getName());

            // remove project directory and all files
            Filesystem filesystem = new Filesystem(getApplicationContext());
            boolean removed = filesystem.tryDeleteDirectory(projectDir);

            if (!removed) {
                Toast.makeText(this, getString(R.string.errorCouldntRemoveProjectPleaseRemoveByHand, project.getName()), Toast.LENGTH_SHORT).show();
            } else {
                arrayAdapter.remove(project);
            }
        }
    }

    /**
     * Only the project name is passed to DialogProjectHandleLocal, under the key project-name.
     */
    private void showProjectHandleDialog() {
        DialogProjectHandleLocal dialogProjectHandle = new DialogProjectHandleLocal();
        ListView lvProjects = findViewById(R.id.lvProjects);
        LocalProject project = (LocalProject) lvProjects.getItemAtPosition(Global.projectlist_position);

        Bundle args = new Bundle();
        args.putString("project-name", project.getName());
        dialogProjectHandle.setArguments(args);

        tryShowDialog(dialogProjectHandle, "DialogProjectHandleLocal");
    }

    /**
     * Public, and shown directly through the support fragment manager instead of tryShowDialog.
     */
    public void showGitClone() {
        DialogGitClone dialogGitClone = new DialogGitClone();
        dialogGitClone.show(getSupportFragmentManager(), "dialogGitClone");
    }
}
