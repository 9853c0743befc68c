/*
 * Persists the Box access and refresh tokens in the default shared preferences. setTokens encrypts
 * them with Encryption, Base64-encodes them and stores them under the Enc keys, falling back to
 * plain keys when encryption fails. It first clears all four keys, so only one form is present at
 * a time. getTokens prefers the encrypted pair and reads the plain pair only when no complete
 * encrypted pair is stored.
 */
package dorberix.verbtex.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import dorberix.verbtex.common.encryption.Encryption;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class BoxUtility {

    private final static ILogger logger = LogManager.getLogger();

    public static BoxTokens getTokens(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String accessTokenEnc = sharedPreferences.getString("prefBoxAccessTokenEnc", null);
        String refreshTokenEnc = sharedPreferences.getString("prefBoxRefreshTokenEnc", null);
        // The encrypted pair is used only when both keys are present; if either is missing the
        // read falls through to the plain keys.
        if (accessTokenEnc != null && refreshTokenEnc != null) {
            // use secure shared preferences
            try {
                Encryption encryption = new Encryption(context);
                byte[] accessTokenBytes = encryption.decrypt(Base64.decode(accessTokenEnc, Base64.DEFAULT));
                byte[] refreshTokenBytes = encryption.decrypt(Base64.decode(refreshTokenEnc, Base64.DEFAULT));

                // Bytes become text with the platform default charset, UTF-8 on Android, matching
                // getBytes in setTokens.
                return new BoxTokens(new String(accessTokenBytes), new String(refreshTokenBytes));
            } catch (Exception e) {
                // could not decrypt tokens. Return null, as the link should be reset
                logger.warn("[getTokens] Could not decrypt tokens.");
                // Returning here skips the plain keys, so a stored but unreadable pair makes the
                // account read as unlinked.
                return null;
            }
        }

        String accessToken = sharedPreferences.getString("prefBoxAccessToken", null);
        String refreshToken = sharedPreferences.getString("prefBoxRefreshToken", null);
        if (accessToken != null && refreshToken != null) {
            return new BoxTokens(accessToken, refreshToken);
        }

        // else return null
        return null;
    }

    public static void resetTokens(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Each apply writes the removals made so far on this editor, so all four keys end up gone.
        editor.remove("prefBoxAccessTokenEnc").apply();
        editor.remove("prefBoxRefreshTokenEnc").apply();
        editor.remove("prefBoxAccessToken").apply();
        editor.remove("prefBoxRefreshToken").apply();
    }

    public static void setTokens(BoxTokens tokens, Context context) {
        // Clearing first means a switch from plain to encrypted storage, or back, leaves no stale
        // pair for getTokens to find.
        resetTokens(context);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // try to encrypt the tokens
        try {
            Encryption encryption = new Encryption(context);
            // A null token fails here and lands in the fallback, where putString with null removes
            // the key, leaving an incomplete pair that getTokens treats as none.
            String accessTokenEnc = Base64.encodeToString(encryption.encrypt(tokens.getAccessToken().getBytes()), Base64.DEFAULT);
            String refreshTokenEnc = Base64.encodeToString(encryption.encrypt(tokens.getRefreshToken().getBytes()), Base64.DEFAULT);
            editor.putString("prefBoxAccessTokenEnc", accessTokenEnc);
            editor.putString("prefBoxRefreshTokenEnc", refreshTokenEnc);
            editor.apply();
            logger.info("[setTokens] Successfully stored tokens in secure storage.");
        }
        catch (Exception e) {
            // could not encrypt tokens. Use fallback
            logger.error(e, "[setTokens] Could not encrypt tokens. Use fallback.");
            editor.putString("prefBoxAccessToken", tokens.getAccessToken());
            editor.putString("prefBoxRefreshToken", tokens.getRefreshToken());
            editor.apply();
        }
    }
}
