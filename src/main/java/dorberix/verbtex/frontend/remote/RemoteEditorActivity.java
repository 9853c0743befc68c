/*
 * Editor for remote projects: it reports the remote place and never asks for extra permissions.
 */
package dorberix.verbtex.frontend.remote;

import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.EditorActivity;

public class RemoteEditorActivity extends EditorActivity {

	@Override
	protected String getPlace() {

		return Constant.PLACE_REMOTE;
	}

	@Override
	protected boolean hasRequiredPermissions() {

		return true;
	}
	
}
