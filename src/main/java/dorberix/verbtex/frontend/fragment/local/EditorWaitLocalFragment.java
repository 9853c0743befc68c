/*
 * Local variant of the waiting screen: it supplies GetProjectContentLocalTask to load a device
 * project and EditorLocalFragment as the editor to open afterwards.
 */
package dorberix.verbtex.frontend.fragment.local;

import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.local.GetProjectContentLocalTask;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.fragment.EditorWaitFragment;

public class EditorWaitLocalFragment extends EditorWaitFragment {
	/**
	 * Returns a new instance of a {@link EditorWaitLocalFragment}.
	 *
	 * @return new {@link EditorWaitLocalFragment}
	 */
	public static EditorWaitLocalFragment createInstance() {

		return new EditorWaitLocalFragment();

	}

	/**
	 * Returns a new fragment on each call.
	 */
	@Override
	protected EditorFragment getEditorFragment() {

		return EditorLocalFragment.createInstance();

	}

	/**
	 * Returns a new task on each call, so no task is reused.
	 */
	@Override
	protected BaseAsyncTask<ProjectBase, Void> getProjectContentTask() {

		return new GetProjectContentLocalTask();

	}
}
