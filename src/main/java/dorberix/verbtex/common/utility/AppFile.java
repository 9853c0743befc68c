package dorberix.verbtex.common.utility;

import android.content.Context;

import java.io.File;

/**
 * Locates the app directory, the root of all local data (Local, Remote and log files). It is the
 * app-specific external files folder, so no storage permission is needed.
 */
public class AppFile {

    /**
     * Returns null when there is no context or the storage is not available.
     */
    public static File getAppDir(Context context) {
        if (context == null)
            return null;

        return context.getExternalFilesDir(null);
    }
}
