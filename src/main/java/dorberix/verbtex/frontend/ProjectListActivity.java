/*
 * Serves as the shared base for project list screens. onCreate builds the list layout, wires item
 * click, long click and new project handlers to abstract hooks, creates a Filesystem helper and
 * then loads the list. A load runs the subclass's task from getProjectListTask behind a progress
 * dialog. Its callback either binds the returned projects to the ListView through a
 * ProjectListAdapter or, on error, closes the activity. A static lock and a one-permit semaphore
 * serialize loads, and the permit is released when the callback ends. The options menu takes its
 * light or dark variant from the app theme and hides one item depending on getPlace.
 */
package dorberix.verbtex.frontend;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import java.util.Vector;
import java.util.concurrent.Semaphore;

import dorberix.verbtex.R;
import dorberix.verbtex.adapter.ProjectListAdapter;
import dorberix.verbtex.backend.IAsyncCallback;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.dialog.DialogMaximumReached;

/**
 * @brief Abstract base class for project list activities.
 *
 */
public abstract class ProjectListActivity extends BaseActivity {

    //-----------------
    //  private fields
    //-----------------

    private final String TAG = "ProjectListActivity";

    /**
     * Because the lock is static, it is shared by every instance of every subclass, not only by
     * this activity.
     */
    private static final Object syncObject = new Object();

    /**
     * Holds a single fair permit that is taken before each task starts and given back in the
     * callback's finally block, so a new load waits until the previous one has delivered its
     * result.
     */
    private Semaphore semGetProjectListTask = new Semaphore(1, true);

    //----------------------
    // protected attributes
    //----------------------

    protected ArrayAdapter<ProjectBase> arrayAdapter = null;

    /**
     * Created in onCreate from the application context and null until then.
     */
    protected IFilesystem filesystem = null;

    //----------------
    // protected methods
    //----------------

    protected abstract String getPlace();

    /**
     * Supplies the task that loads the projects; if it returns null, the load logs an error and
     * closes the activity.
     */
    protected abstract BaseAsyncTask<Void, Vector<ProjectBase>> getProjectListTask();

    protected abstract void handleProjectNewClick(View v);

    /**
     * Called from the listeners set in setProjectListEventHandler, after
     * Global.projectlist_position has already been set to position.
     */
    protected abstract void handleProjectListItemClick(AdapterView<?> adapter, View view, int position, long id);

    protected abstract void handleProjectListItemLongClick(AdapterView<?> adapter, View view, int position, long id);

    /**
     * Passes the message in the argument bundle under the key "message" and shows the dialog
     * through tryShowDialog with a fixed tag.
     */
    protected void showMaximumReachedDialog(String message) {
        DialogMaximumReached dialogMaximumReached = new DialogMaximumReached();

        Bundle args = new Bundle();
        args.putString("message", message);
        dialogMaximumReached.setArguments(args);

        tryShowDialog(dialogMaximumReached, "DialogMaximumReached");
    }

    //-------------
    // private methods
    //-------------

    /**
     * @brief Executes the task BaseAsyncTask<Void, Vector<ProjectBase>> to
     *        obtain the list of projects.
     *
     * Shows a progress dialog while retrieving the project list.
     */
    private void executeGetProjectListTask() {
        synchronized (syncObject) {
            try {
                BaseAsyncTask<Void, Vector<ProjectBase>> task = getProjectListTask();
                // Without a task there is nothing to show, so the activity logs the problem and
                // finishes; the semaphore is not taken on this path.
                if (task == null) {
                    Log.e(TAG, "[executeGetProjectListTask] The task getProjectListTask is not set.");
                    finish();
                }
                else {
                    // Blocks while an earlier load still holds the permit, so the wait dialog
                    // appears only once the permit is obtained.
                    semGetProjectListTask.acquire();
                    showWait(R.string.loadingProjectsPleaseWait);
                    // Starts the task with no input. The project list and any exception arrive
                    // together in onResult and are handled below.
                    task.start(new Void[] {}, new IAsyncCallback<Vector<ProjectBase>>() {
                        @Override
                        public void onResult(Vector<ProjectBase> result, Exception ex) {
                            handleProjectList(result, ex);
                        }

                        public void handleProjectList(Vector<ProjectBase> projectList, Exception ex) {
                            // The wait dialog is dismissed first, whatever the outcome.
                            dismissWait();
                            try {
                                if (ex != null) {
                                    // An ApplicationException is only logged as a session timeout
                                    // and shows no toast, while any other exception shows the load
                                    // error toast; in both cases the activity closes.
                                    if (ex instanceof ApplicationException) {
                                        Log.w(TAG, "[executeGetProjectListTask] Session timed out.");
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntLoadProjectList), Toast.LENGTH_SHORT).show();
                                    }
                                    finish();
                                } else {
                                    // Each successful load builds a new adapter and replaces the
                                    // one on the ListView, so a refresh shows the returned list
                                    // instead of adding to the old one.
                                    arrayAdapter = new ProjectListAdapter(getApplicationContext(), projectList);
                                    ((ListView) findViewById(R.id.lvProjects)).setAdapter(arrayAdapter);
                                }
                            } finally {
                                // Released in finally so that an exception while binding the list
                                // still lets the next load proceed.
                                semGetProjectListTask.release();
                            }
                        }
                    });
                }
            }
            catch (Exception ex) {
                // Reached when getting, starting or waiting for the task throws; the user sees the
                // load error and the activity closes.
                semGetProjectListTask.release();
                Toast.makeText(getApplicationContext(), R.string.errorCouldntLoadProjectList, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Reloads through the same serialized path used at start-up; the refresh menu item calls it.
     */
    public void refresh() {
        executeGetProjectListTask();
    }

    private void setProjectListEventHandler() {
        ListView lvProjects = (ListView) findViewById(R.id.lvProjects);

        lvProjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The tapped position is stored in the shared Global field before the subclass
                // hook runs, so code reached from the hook can read it.
                Global.projectlist_position = position;
                handleProjectListItemClick(adapter, view, position, id);
            }
        });

        lvProjects.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                Global.projectlist_position = position;
                handleProjectListItemLongClick(adapter, view, position, id);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    private void setProjectNewEventHandler() {
        ImageButton btnProjectNew = (ImageButton) findViewById(R.id.btnProjectNew);

        btnProjectNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleProjectNewClick(v);
            }
        });
    }

    //-------------
    // public methods
    //-------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "[onCreate]");

        // The layout must be set before the handlers below look up lvProjects and btnProjectNew.
        setContentView(R.layout.projectlist);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }

        setProjectListEventHandler();
        setProjectNewEventHandler();

        filesystem = new Filesystem(getApplicationContext());

        // Loading starts last, once the list view, its listeners and the filesystem helper exist.
        executeGetProjectListTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        // The dark menu is the default; the light menu is used only when the theme read from the
        // default shared preferences is AppThemeLight.
        int menuId = R.menu.menu_project_list_theme_dark;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int style = ThemeUtility.getAppTheme(sp);
        if (style == R.style.AppThemeLight) {
            menuId = R.menu.menu_project_list_theme_light;
        }

        getMenuInflater().inflate(menuId, menu);

        // Git clone belongs to the local list and import to the cloud list.
        menu.findItem(Constant.PLACE_LOCAL.equals(getPlace()) ? R.id.menuItemImport : R.id.menuItemGitClone).setVisible(false);

        initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuItemRefresh:
                refresh();
                return true;
            default:
                break;
        }

        // Unhandled items return false without calling the base class, unlike the home and refresh
        // cases.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    public abstract void removeCurrentProject();

    public abstract void renameProject(String projectName);

}
