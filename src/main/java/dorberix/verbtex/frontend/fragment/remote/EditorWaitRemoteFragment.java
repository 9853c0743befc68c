package dorberix.verbtex.frontend.fragment.remote;

import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.remote.GetProjectContentRemoteTask;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.fragment.EditorWaitFragment;

public class EditorWaitRemoteFragment extends EditorWaitFragment {
    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment EditorWaitRemoteFragment.
     */
    public static EditorWaitRemoteFragment createInstance() {
        EditorWaitRemoteFragment fragment = new EditorWaitRemoteFragment();
        return fragment;
    }

    /**
     * After the project has loaded, the remote editor fragment is shown.
     */
    protected EditorFragment getEditorFragment() { return EditorRemoteFragment.createInstance(); }
    /**
     * The project content is fetched from the server through the shared Remote instance for this
     * context.
     */
    protected BaseAsyncTask<ProjectBase, Void> getProjectContentTask() { return new GetProjectContentRemoteTask(Remote.getInstance(getContext())); }
}
