/*
 * Shows a loading screen while the current project is loaded, then replaces itself with the editor
 * fragment that a subclass supplies. onViewCreated starts the load and wires btnRetry to rerun it.
 * The load first tries the temporary database when the tryOpenFromDatabase argument is set and
 * falls back to the subclass's source task on failure; otherwise it goes straight to source. Load
 * errors switch the view to a retry state, and a failed fragment switch shows a paused state whose
 * button runs the same load again.
 */
package dorberix.verbtex.frontend.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.GetProjectFromDatabaseTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.fragment.local.EditorWaitLocalFragment;

/**
 * Superclass for fragments that are shown while the project is loading.
 */
public abstract class EditorWaitFragment extends BaseEditorFragment {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * This lock is static, so deciding the load source and starting the task is serialized across
     * all instances of every subclass.
     */
    private static final Object syncObject = new Object();

    /**
     * A single fair permit allows one source load per fragment at a time; a second call waits in
     * acquire until the first task's callback releases the permit.
     */
    private final Semaphore semGetProjectContentTask = new Semaphore(1, true);

    /**
     * Executes the task to open the project either from source or from temporary database.
     */
    private void executeGetProjectContentTask() {
        synchronized (syncObject) {
            // A missing arguments bundle or a missing flag both default to false, which means
            // loading from source.
            if (getArguments() != null && getArguments().getBoolean("tryOpenFromDatabase", false)) {
                logger.debug("[executeGetProjectContentTask] Open project from database.");

                // The second argument tells the database task whether this is the local variant of
                // the wait fragment.
                GetProjectFromDatabaseTask getProjectFromDatabaseTask = new GetProjectFromDatabaseTask(getContext(), this instanceof EditorWaitLocalFragment);

                getProjectFromDatabaseTask.start(
                        new Void[]{},
                        (project, ex) -> {
                            // An error or a null project both fall back to loading from source.
                            if(ex == null && project != null){
                                setCurrentProject(project);

                                try {
                                    // Committing a fragment transaction after the state is saved
                                    // throws IllegalStateException, so the paused state lets the
                                    // user continue later.
                                    showFragment(getEditorFragment(), getArguments(), "EditorFragment");
                                } catch (IllegalStateException e) {
                                    showPaused();
                                }
                            }
                            else{
                                logger.error("[onResult] Could not load project from database. Fallback to load from source.");

                                loadProject();
                            }
                        });
            } else {
                logger.debug("[executeGetProjectContentTask] Open project from source.");

                loadProject();
            }
        }
    }

    /**
     * Loads the project from source.
     */
    private void loadProject() {
        // This records whether the catch block must release the permit; releasing one that was
        // never acquired would raise the permit count to two.
        boolean permitAcquired = false;
        try {
            BaseAsyncTask<ProjectBase, Void> getProjectContentTask = getProjectContentTask();

            // A missing task or project closes the activity before the semaphore is touched.
            if (getProjectContentTask == null) {
                logger.error("[setupDocuments] The task getProjectContentTask is not set.");
                closeActivity();
                return;
            }

            ProjectBase currentProject = getCurrentProject();

            if (getCurrentProject() == null) {
                logger.error("[setupDocuments] Can't load current project.");
                closeActivity();
                return;
            }

            // If acquire is interrupted, the outer catch runs with permitAcquired still false.
            semGetProjectContentTask.acquire();
            permitAcquired = true;

            getProjectContentTask.start(new ProjectBase[]{currentProject}, (result, ex) -> {
                try {
                    if(ex != null) {
                        // A not-logged-in status sends the user to login. Other errors show the
                        // error and the retry button.
                        if(ex instanceof ApplicationException && ((ApplicationException) ex).getStatus().equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
                            redirectToLogin();
                        else {
                            showToast(R.string.errorCouldntLoadProject);
                            showRetry();
                        }
                        return;
                    }

                    try {
                        showFragment(getEditorFragment(), getArguments(), "EditorFragment");
                    } catch (IllegalStateException e) {
                        showPaused();
                    }
                }
                finally {
                    // The permit is released on every callback path, including the login redirect
                    // and the early return after an error.
                    semGetProjectContentTask.release();
                }
            });
        } catch (Exception ex) {
            if (permitAcquired)
                semGetProjectContentTask.release();

            // Any exception while preparing or starting the task shows the setup error and the
            // retry button.
            showToast(R.string.errorSetupMembers);
            showRetry();
        }
    }

    /**
     * Shows the spinner and the loading text without button.
     */
    private void showLoading() {
        // When the view is already destroyed, getView is null and each show method does nothing.
        View view = getView();

        if (view != null) {
            view.findViewById(R.id.pbSpinner).setVisibility(View.VISIBLE);

            ((TextView)view.findViewById(R.id.tvStatus)).setText(R.string.dialogLoadingProject);

            view.findViewById(R.id.btnRetry).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the spinner and shows the paused text with continue button.
     */
    private void showPaused() {
        // The paused state reuses btnRetry with a continue label, so its click runs the same
        // loading path as retry.
        View view = getView();

        if (view != null) {
            view.findViewById(R.id.pbSpinner).setVisibility(View.INVISIBLE);

            ((TextView)view.findViewById(R.id.tvStatus)).setText(R.string.errorEditorPaused);

            ((Button)view.findViewById(R.id.btnRetry)).setText(R.string.cont);

            view.findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the spinner and shows the error text with retry button.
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

    /**
     * The returned fragment replaces this one in flRoot under the tag "EditorFragment".
     */
    protected abstract EditorFragment getEditorFragment();

    /**
     * Returns the reference to the {@link dorberix.verbtex.backend.task.BaseAsyncTask}, which is responsible fetching the content of the currently loaded {@link dorberix.verbtex.domain.ProjectBase} from source.
     *
     * @return The reference to the {@link dorberix.verbtex.backend.task.BaseAsyncTask}, which is responsible fetching the content of the currently loaded {@link dorberix.verbtex.domain.ProjectBase} from source.
     */
    protected abstract BaseAsyncTask<ProjectBase, Void> getProjectContentTask();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.info("[onCreateView]");

        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_editor_wait, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        logger.info("[onViewCreated]");

        super.onViewCreated(view, savedInstanceState);

        ((Button)view.findViewById(R.id.btnRetry)).setOnClickListener((v) -> {
            // The UI is reset to the spinner before the load reruns, because the retry and paused
            // states hide it.
            showLoading();
            executeGetProjectContentTask();
        });

        // The load starts only once the view exists, so the show methods can find their widgets.
        executeGetProjectContentTask();
    }
}
