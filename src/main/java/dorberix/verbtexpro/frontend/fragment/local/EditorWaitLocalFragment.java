/*
 * Local variant of the waiting screen. It supplies GetProjectContentLocalTask to load the current
 * project's content and EditorLocalFragment as the editor shown once loading succeeds. Each call
 * builds a new instance, so every retry gets a fresh task and a fresh fragment.
 */
package dorberix.verbtexpro.frontend.fragment.local;

import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.backend.task.local.GetProjectContentLocalTask;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.frontend.fragment.EditorFragment;
import dorberix.verbtexpro.frontend.fragment.EditorWaitFragment;

public class EditorWaitLocalFragment extends EditorWaitFragment {

    /**
     * Create the instance of the {@link EditorWaitLocalFragment}.
     *
     * @return The instance of the object that is created.
     */
    public static EditorWaitLocalFragment createInstance() {
        EditorWaitLocalFragment editorWaitLocalFragment = new EditorWaitLocalFragment();
        return editorWaitLocalFragment;
    }

    @Override
    protected EditorFragment getEditorFragment() {
        return EditorLocalFragment.createInstance();
    }

    @Override
    protected BaseAsyncTask<ProjectBase, Void> getProjectContentTask() {
        return new GetProjectContentLocalTask(getContext());
    }
}
