package dorberix.verbtex.frontend.local;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.EditorActivity;

/**
 * Editor for projects kept under the local place folder of the app directory.
 */
public class LocalEditorActivity extends EditorActivity {
    @Override
    protected String getPlace() {
        return Constant.PLACE_LOCAL;
    }

    /**
     * Check if all required permissions have been granted.
     * @return True if all permissions are granted.
     * False otherwise.
     */
    @Override
    protected boolean hasRequiredPermissions() {
        // internet permission
        int checkPermissionINTERNET =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.INTERNET);

        // network state permission
        int checkPermissionNETWORK_STATE =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_NETWORK_STATE);

        // Both are normal permissions, granted at install when declared in the manifest, so the
        // user is never prompted for them.
        return checkPermissionINTERNET == PackageManager.PERMISSION_GRANTED &&
                checkPermissionNETWORK_STATE == PackageManager.PERMISSION_GRANTED;
    }
}
