/*
 * Remote variant of the loading fragment: it supplies an EditorRemoteFragment as the editor to
 * show, and a GetProjectContentRemoteTask bound to the shared Remote instance as the task that
 * loads the project's content.
 */
package dorberix.verbtexpro.frontend.fragment.remote;

import android.support.annotation.NonNull;

import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.backend.task.remote.GetProjectContentRemoteTask;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.frontend.fragment.EditorFragment;
import dorberix.verbtexpro.frontend.fragment.EditorWaitFragment;

public class EditorWaitRemoteFragment extends EditorWaitFragment {

    @NonNull
    public static EditorWaitRemoteFragment createInstance()
    {
        return new EditorWaitRemoteFragment();
    }

    @NonNull
    @Override
    protected EditorFragment getEditorFragment() {
        return EditorRemoteFragment.createInstance();
    }

    @Override
    protected BaseAsyncTask<ProjectBase, Void> getProjectContentTask() {
        return new GetProjectContentRemoteTask(Remote.getInstance(getContext()));
    }
}
