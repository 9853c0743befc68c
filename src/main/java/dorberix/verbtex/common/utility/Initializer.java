package dorberix.verbtex.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.security.SecureRandom;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.billing.BillingService;
import dorberix.verbtex.common.logger.LogConfig;
import dorberix.verbtex.common.logger.LogManager;

/**
 * Sets up what every screen relies on. Runs on each activity creation, so every step may repeat.
 */
public class Initializer {

    private static final String PREF_CLIENT_ID = "prefClientId";

    public static void initialize(Context context) {
        Injector.initialize(context);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        File appDir = AppFile.getAppDir(context);

        // Same file log settings as DialogSettingsLogging.
        if (preferences.getBoolean(Constant.PREF_IS_FILE_LOG_ENABLED, false)) {
            LogManager.setConfig(new LogConfig(true, appDir, "log_%s.txt", 1000000, 3));
        } else {
            LogManager.setConfig(new LogConfig(false));
        }

        // Projects live in Local, PDFs of cloud projects in Remote.
        if (appDir != null) {
            new File(appDir, Constant.PLACE_LOCAL).mkdirs();
            new File(appDir, Constant.PLACE_REMOTE).mkdirs();
        }

        // The client id is drawn once per install and kept in the preferences.
        if (Global.clientId == 0) {
            long clientId = preferences.getLong(PREF_CLIENT_ID, 0);
            if (clientId == 0) {
                clientId = new SecureRandom().nextLong();
                preferences.edit().putLong(PREF_CLIENT_ID, clientId).apply();
            }
            Global.clientId = clientId;
        }

        Injector.inject(BillingService.class).init(context);
    }
}
