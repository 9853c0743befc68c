package dorberix.verbtex.common.utility;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

import dorberix.verbtex.service.CloudSyncerError;

/**
 * State shared across screens for the lifetime of the process.
 */
public class Global {

    /**
     * Per-install id sent to the server in the clientId header. Set by Initializer.
     */
    public static long clientId = 0;
    /**
     * Position of the project the user last acted on in a project list.
     */
    public static int projectlist_position = 0;
    /**
     * Operands of the sum the user solves when registering.
     */
    public static int number1 = 0;
    public static int number2 = 0;
    /**
     * Last error of the cloud synchronizer; null when the last pass succeeded.
     */
    public static CloudSyncerError lastCloudSyncerError = null;

    /**
     * The device language if the app supports it (LANGUAGE_DE, LANGUAGE_FR), else LANGUAGE_EN.
     */
    public static String getLanguage(Context context) {
        Locale locale = context != null ? ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0) : null;
        String language = (locale != null ? locale : Locale.getDefault()).getLanguage();

        if (Constant.LANGUAGE_DE.equals(language) || Constant.LANGUAGE_FR.equals(language))
            return language;

        return Constant.LANGUAGE_EN;
    }
}
