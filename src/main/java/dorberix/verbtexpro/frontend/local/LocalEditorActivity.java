/*
 * Specializes EditorActivity for projects kept on the device. getPlace reports the local place
 * constant, and hasRequiredPermissions tells whether all four listed Android permissions are
 * granted.
 */
package dorberix.verbtexpro.frontend.local;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.a_2;

import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.frontend.EditorActivity;

public class LocalEditorActivity extends EditorActivity {

    @Override
    protected String getPlace() {
        return Constant.PLACE_LOCAL;
    }

    @Override
    protected boolean hasRequiredPermissions() {
        int permission1 = a_2.b(this, Manifest.permission.INTERNET);
        int permission2 = a_2.b(this, Manifest.permission.ACCESS_NETWORK_STATE);
        int permission3 = a_2.b(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission4 = a_2.b(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // All four results must equal PERMISSION_GRANTED; one missing permission, for example
        // write access to external storage, makes the method return false.
        return permission1 == PackageManager.PERMISSION_GRANTED &&
               permission2 == PackageManager.PERMISSION_GRANTED &&
               permission3 == PackageManager.PERMISSION_GRANTED &&
               permission4 == PackageManager.PERMISSION_GRANTED;
    }
}
