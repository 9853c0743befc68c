package dorberix.verbtexpro.common.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Strategy:
 * - generate RSA key in the Android key store
 * - generate AES key
 * - encrypt AES key with RSA key
 * - store encrypted AES key in Preferences
 * <p/>
 * When loading the application (creating an instance of this class),
 * then the RSA key is at first loaded, then the AES key.
 * Afterwards, the AES key is used to encrypt/ decrypt data.
 */
public class Encryption {

    private static final String TAG = Encryption.class.getSimpleName();
    private static final String AES_MODE = "AES/ECB/PKCS5Padding";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String AES = "AES";
    private static final String RSA = "RSA";
    private static final int KEY_LENGTH = 256 / 8;
    private static final int CERTIFICATE_VALIDITY_IN_YEARS = 30;
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String PREF_NAME_KEYS = "Keys";
    private static final String PREF_NAME_KEYS_ENCRYPTED_KEY = "EncryptedKey";

    private Context context = null;
    private KeyStore keyStore = null;

    public Encryption(final Context context) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        this.context = context;
        //prepare the key store
        this.keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        this.setupKeyStore();

        this.generateAndStoreAesKey();
    }

    /**
     * Creating a RSA key pair and storing it in Android's KeyStore.
     */
    private void setupKeyStore() throws KeyStoreException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, NoSuchProviderException {
        //create asymmetric key pair in the KeyStore only if it does not exist.
        if (!keyStore.containsAlias("KEY_CLOUD_PRO")) {
            final Calendar start = Calendar.getInstance();
            final Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, CERTIFICATE_VALIDITY_IN_YEARS);
            final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                    .setAlias("KEY_CLOUD_PRO")
                    .setSubject(new X500Principal("CN=KEY_CLOUD_PRO"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            final KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA, ANDROID_KEYSTORE);
            generator.initialize(spec);
            generator.generateKeyPair();
        }
    }

    /**
     * Only generating the AES key if it was not yet stored in preferences.
     *
     * @return the Base64 encoded, RSA encrypted AES key
     */
    private String generateAndStoreAesKey() throws InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        //only generating random key if it does not exist.
        String base64EncryptedKey = pref.getString(PREF_NAME_KEYS_ENCRYPTED_KEY, null);
        if (base64EncryptedKey == null) {
            final byte[] key = new byte[KEY_LENGTH];
            final SecureRandom random = new SecureRandom();
            random.nextBytes(key);

            // Encrypt the key once we have it
            base64EncryptedKey = Base64.encodeToString(this.encryptRsa(key), Base64.DEFAULT);

            // Store the key in preferences for later use
            final SharedPreferences.Editor preferencesEditor = pref.edit();
            preferencesEditor.putString(PREF_NAME_KEYS_ENCRYPTED_KEY, base64EncryptedKey);
            preferencesEditor.apply();
        }
        return base64EncryptedKey;
    }

    private byte[] encryptRsa(final byte[] decryptedArray) throws InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        final KeyStore.PrivateKeyEntry privateKeyEntry
                = (KeyStore.PrivateKeyEntry) keyStore.getEntry("KEY_CLOUD_PRO", null);
        final Cipher inputCipher = getCipher(RSA_MODE);
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
        return inputCipher.doFinal(decryptedArray);
    }

    private byte[] decryptRsa(final byte[] encryptedArray) throws InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final KeyStore.PrivateKeyEntry privateKeyEntry =
                (KeyStore.PrivateKeyEntry) keyStore.getEntry("KEY_CLOUD_PRO", null);
        final Cipher output = getCipher(RSA_MODE);
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
        return output.doFinal(encryptedArray);
    }

    private Cipher getCipher(final String aesMode) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(aesMode);
    }

    private Key getSecretKey(Context context) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String base64EncryptedKey = pref.getString(PREF_NAME_KEYS_ENCRYPTED_KEY, null);
        //in case there is no key created yet..
        if (base64EncryptedKey == null) {
            base64EncryptedKey = this.generateAndStoreAesKey();
        }
        byte[] key = decryptRsa(Base64.decode(base64EncryptedKey, Base64.DEFAULT));
        return new SecretKeySpec(key, AES);
    }

    /**
     * Encrypting anything with the internal AES encryption.
     */
    public byte[] encrypt(final byte[] content) throws InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher inputCipher = getCipher(AES_MODE);
        final Key key = getSecretKey(this.context);
        inputCipher.init(Cipher.ENCRYPT_MODE, key);
        return inputCipher.doFinal(content);
    }

    /**
     * Decrypting anything with the internal AES encryption.
     */
    public byte[] decrypt(final byte[] bytes) throws InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher output = getCipher(AES_MODE);
        final Key key = getSecretKey(this.context);
        output.init(Cipher.DECRYPT_MODE, key);
        return output.doFinal(bytes);
    }
}
