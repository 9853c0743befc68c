/*
 * Saves and loads git credentials in the default shared preferences. The password is encrypted
 * with Encryption and stored as Base64 text, while the username is stored as given; getCredentials
 * reverses these steps. Neither method throws: failures are logged, and getCredentials then
 * returns null.
 */
package dorberix.verbtex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import dorberix.verbtex.common.encryption.Encryption;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class GitUtility
{
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Returns null when either key is missing, or when decoding or decryption fails. new String
     * uses the platform default charset, which matches getBytes in setCredentials.
     */
    public static GitCredentials getCredentials(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String usernameEnc = prefs.getString("prefGitUsernameEnc", null);
        String passwordEnc = prefs.getString("prefGitPasswordEnc", null);

        // Return null when no credentials have been set.
        if (usernameEnc == null || passwordEnc == null) {
            logger.info("[getCredentials] No credentials set.");
            return null;
        }

        try {
            byte[] encryptedBytes = Base64.decode(passwordEnc, Base64.DEFAULT);
            Encryption encryption = new Encryption(context);
            byte[] decryptedBytes = encryption.decrypt(encryptedBytes);

            return new GitCredentials(usernameEnc, new String(decryptedBytes));
        } catch (Exception ex) {
            logger.warn("[getCredentials] Could not decrypt credentials.");
        }

        return null;
    }

    /**
     * All removals and puts go into one editor and take effect together at apply. If encryption
     * throws, apply is never reached and the credentials stored earlier stay in place.
     */
    public static void setCredentials(GitCredentials credentials, Context context)
    {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // Remove previously stored credentials.
            prefsEditor.remove("prefGitUsernameEnc");
            prefsEditor.remove("prefGitPasswordEnc");

            Encryption encryption = new Encryption(context);
            byte[] encryptedPasswordBytes = encryption.encrypt(credentials.getPassword().getBytes());
            String passwordEnc = Base64.encodeToString(encryptedPasswordBytes, Base64.DEFAULT);

            prefsEditor.putString("prefGitUsernameEnc", credentials.getUsername());
            prefsEditor.putString("prefGitPasswordEnc", passwordEnc);
            prefsEditor.apply();

            logger.info("[setCredentials] Successfully stored password in secure storage.");
        } catch (Exception ex) {
            logger.error(ex, "[setCredentials] Could not encrypt password. Use fallback.");
        }
    }
}
