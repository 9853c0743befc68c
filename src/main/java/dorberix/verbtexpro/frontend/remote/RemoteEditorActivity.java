package dorberix.verbtexpro.frontend.remote;

import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.frontend.EditorActivity;

/**
 * Editor for remote documents; the permission check always passes here.
 */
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
