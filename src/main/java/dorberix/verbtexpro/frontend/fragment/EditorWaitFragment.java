package dorberix.verbtexpro.frontend.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.IAsyncCallback;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.backend.task.GetProjectFromDatabaseTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.frontend.fragment.local.EditorWaitLocalFragment;

/**
 * Fragment that waits for other parts of editor to load.
 * The purpose is to display informative message and to enable grouping all the actions before edit activity
 * can be used.
 */
public abstract class EditorWaitFragment extends BaseEditorFragment {
    private static final  String TAG = "EditorWaitFragment";

    /**
     * This lock is static, so it is shared by every wait fragment. It covers only starting the
     * task, not waiting for its result.
     */
    private static final Object syncObject = new Object();

    /**
     * Ensures that only one project content task runs at a time.
     */
    private Semaphore semGetProjectContentTask = new Semaphore(1, true);

    /**
     * Depending on what is set in the arguments prepare and execute the task for retrieving data from database.
     * If the tryOpenFromDatabase argument is set then the task for retrieval from the database is performed.
     * In the case this try was successful the next fragment is loaded.
     * If the try was not successful or the tryOpenFromDatabase attribute was not set then the task for retrieval
     * from the source is executed.
     * If the task for retrieval from the source is successful then the next fragment is loaded.
     */
    private void executeGetProjectContentTask() {
        synchronized (syncObject) {
            Bundle arguments = getArguments();
            // Missing arguments count as false, so the project is loaded from the source.
            boolean tryOpenFromDatabase = arguments != null ? arguments.getBoolean("tryOpenFromDatabase", false) : false;

            if (tryOpenFromDatabase) {
                Log.d(TAG, "[executeGetProjectContentTask] Open project from database.");

                // Only the local wait fragment passes true to the database task.
                boolean isLocal = this instanceof EditorWaitLocalFragment;
                BaseAsyncTask<Void, ProjectBase> task = new GetProjectFromDatabaseTask(getContext(), isLocal);

                task.start(new Void[]{}, new IAsyncCallback() {
                    @Override
                    public void onResult(Object returnValue, Exception exception) {

                        ProjectBase project = (ProjectBase)returnValue;

                        // Any database error or missing project falls back to loading from the
                        // source instead of failing.
                        if (exception != null || project == null) {
                            Log.e(TAG, "[onResult] Could not load project from database. Fallback to load from source.");
                            loadProject();
                        } else {
                            setCurrentProject(project);

                            try {
                                // If the state is already saved, the paused screen is shown. Its
                                // button reruns the whole load.
                                showFragment(getEditorFragment(), getArguments(), "EditorFragment");
                            } catch (IllegalStateException e) {
                                showPaused();
                            }
                        }
                    }
                });
            } else {
                Log.d(TAG, "[executeGetProjectContentTask] Open project from source.");
                loadProject();
            }
        }
    }

    private void loadProject() {
        try {
            BaseAsyncTask<ProjectBase, Void> task = getProjectContentTask();

            if (task == null) {
                Log.e(TAG, "[setupDocuments] The task getProjectContentTask is not set.");
                closeActivity();
                return;
            }

            ProjectBase project = getCurrentProject();

            if (getCurrentProject() == null) {
                Log.e(TAG, "[setupDocuments] Can't load current project.");
                closeActivity();
                return;
            }

            // The permit is taken just before the task starts, and the callback returns it in
            // finally on every path.
            semGetProjectContentTask.acquire();
            task.start(new ProjectBase[]{project}, new IAsyncCallback() {
                @Override
                public void onResult(Object returnValue, Exception exception) {
                    try {
                        if (exception != null) {
                            // A not-logged-in status goes to the login screen instead of the retry
                            // screen.
                            if ((exception instanceof ApplicationException) &&
                                    ((ApplicationException) exception).getStatus().equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                                redirectToLogin();
                            } else {
                                showToast(R.string.errorCouldntLoadProject);
                                showRetry();
                            }
                        } else {
                            try {
                                showFragment(getEditorFragment(), getArguments(), "EditorFragment");
                            } catch (IllegalStateException e) {
                                showPaused();
                            }
                        }
                    } finally {
                        semGetProjectContentTask.release();
                    }
                }
            });
        } catch (Exception ex) {
            semGetProjectContentTask.release();
            showToast(R.string.errorSetupMembers);
            showRetry();
        }
    }

    /**
     * The fragment that is shown after the task is completed.
     */
    protected abstract EditorFragment getEditorFragment();

    /**
     * This is asynchronous task that takes the current project from the source.
     *
     * @return Asynchronous task that takes the current project from the source.
     */
    protected abstract BaseAsyncTask<ProjectBase, Void> getProjectContentTask();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "[onCreateView]");

        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_editor_wait, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "[onViewCreated]");
        super.onViewCreated(view, savedInstanceState);

        Button btnRetry = (Button)view.findViewById(R.id.btnRetry);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry resets the screen to loading and reruns the whole sequence, including the
                // database attempt when the arguments ask for it.
                showLoading();
                executeGetProjectContentTask();
            }
        });

        // Loading starts once the view exists, so showRetry and showPaused have widgets to update.
        // They do nothing when getView() is null.
        executeGetProjectContentTask();
    }

    /**
     * Show on the screen information that project is being prepared.
     */
    private void showLoading() {
        View view = getView();

        if (view != null) {
            view.findViewById(R.id.pbSpinner).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.tvStatus)).setText(R.string.dialogLoadingProject);
            view.findViewById(R.id.btnRetry).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Show on the screen a message that editor has been paused.
     */
    private void showPaused() {
        View view = getView();

        if (view != null) {
            view.findViewById(R.id.pbSpinner).setVisibility(View.INVISIBLE);
            ((TextView)view.findViewById(R.id.tvStatus)).setText(R.string.errorEditorPaused);
            ((Button)view.findViewById(R.id.btnRetry)).setText(R.string.cont);
            view.findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show button for retrying to load the project.
     */
    private void showRetry() {
        View view = getView();

        if (view != null) {
            view.findViewById(R.id.pbSpinner).setVisibility(View.INVISIBLE);
            ((TextView)view.findViewById(R.id.tvStatus)).setText(R.string.errorCouldntLoadProject);
            ((Button)view.findViewById(R.id.btnRetry)).setText(R.string.retry);
            view.findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
        }
    }
}
