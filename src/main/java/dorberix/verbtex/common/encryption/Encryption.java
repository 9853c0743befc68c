/*
 * Keeps a random AES key on the device, wrapped by an RSA key pair held in the Android KeyStore,
 * and uses it to encrypt and decrypt byte arrays. The constructor loads the KeyStore and creates
 * the RSA pair under the alias KEY_CLOUD_FREE if it is missing. It then generates a 32-byte AES
 * key once, wraps it with the RSA public key and stores it Base64-encoded in the default
 * SharedPreferences. Each encrypt or decrypt call reads that stored value, unwraps it with the RSA
 * private key and runs AES over the whole input in one doFinal.
 */
package dorberix.verbtex.common.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import androidx.preference.PreferenceManager;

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

public class Encryption {

  private static final String PREF_NAME_KEYS = "Keys";
  private static final String PREF_NAME_KEYS_ENCRYPTED_KEY = "EncryptedKey";

  private static final String TAG = "Encryption";
  /**
   * Length in bytes of the generated AES key: 32 bytes give a 256-bit key.
   */
  private static final int KEY_LENGTH = 32;
  private static final String AES = "AES";
  /**
   * PKCS5 padding always adds padding, so the ciphertext is the input rounded up to the next
   * 16-byte block: 20 bytes become 32, and 16 bytes also become 32.
   */
  private static final String AES_MODE = "AES/ECB/PKCS5Padding";
  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  private static final String RSA = "RSA";
  private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
  private KeyStore keyStore = null;
  private Context context;
  private static final int CERTIFICATE_VALIDITY_IN_YEARS = 30;

  public Encryption(Context context)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
             KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
             UnrecoverableEntryException, CertificateException, BadPaddingException,
             IllegalBlockSizeException, NoSuchPaddingException {
    this.context = context;
    keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
    // The AndroidKeyStore provider must be loaded before use; null means there is no stream to
    // read from.
    keyStore.load(null);

    // Order matters: generateAndStoreAesKey wraps the new key with the public key under
    // KEY_CLOUD_FREE, which only exists after setupKeyStore has run.
    setupKeyStore();
    generateAndStoreAesKey();
  }

  /**
   * Unwraps the AES key afresh on every call; input must come from encrypt with the same stored
   * key, otherwise doFinal typically fails with BadPaddingException.
   */
  public byte[] decrypt(byte[] input) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    final Cipher cipher = getCipher(AES_MODE);
    cipher.init(Cipher.DECRYPT_MODE, getSecretKey(context));
    return cipher.doFinal(input);
  }

  private byte[] decryptRsa(byte[] input) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("KEY_CLOUD_FREE", null);
    Cipher cipher = getCipher(RSA_MODE);

    cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
    return cipher.doFinal(input);
  }

  public byte[] encrypt(byte[] input) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    final Cipher cipher = getCipher(AES_MODE);
    cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(context));
    return cipher.doFinal(input);
  }

  private byte[] encryptRsa(byte[] input) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("KEY_CLOUD_FREE", null);
    Cipher cipher = getCipher(RSA_MODE);
    // Encrypt with the public key of the stored key pair
    cipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
    return cipher.doFinal(input);
  }

  /**
   * Returns the stored wrapped key if the preference already holds one, so the AES key is created
   * only once per app data; otherwise it generates, wraps and saves a new one. If the preference
   * is cleared, a new key replaces the old one and data encrypted earlier can no longer be
   * decrypted.
   */
  private String generateAndStoreAesKey() throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    String encryptedKeyB64 = pref.getString(PREF_NAME_KEYS_ENCRYPTED_KEY, null);
    if(encryptedKeyB64 == null) {
      // Generate a key
      byte[] key = new byte[KEY_LENGTH];
      SecureRandom secureRandom = new SecureRandom();
      secureRandom.nextBytes(key);

      // Encrypt the key and convert it to a base64 string
      byte[] encryptedKey = encryptRsa(key);
      encryptedKeyB64 = Base64.encodeToString(encryptedKey, Base64.DEFAULT);

      // Store the encrypted key in shared preference
      SharedPreferences.Editor edit = pref.edit();
      edit.putString(PREF_NAME_KEYS_ENCRYPTED_KEY, encryptedKeyB64);
      // apply() updates the in-memory preferences at once and writes to disk in the background, so
      // getSecretKey can read the value immediately.
      edit.apply();
    }
    return encryptedKeyB64;
  }

  private Cipher getCipher(String mode) throws NoSuchAlgorithmException, NoSuchPaddingException {
    return Cipher.getInstance(mode);
  }

  /**
   * Uses the context argument rather than the field and generates a key if none is stored. It then
   * Base64-decodes the value with the same flag used when saving and unwraps it into the 32-byte
   * AES key.
   */
  private Key getSecretKey(Context context) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // Retrieve encrypted key in shared preference
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    String encryptedKeyB64 = pref.getString(PREF_NAME_KEYS_ENCRYPTED_KEY, null);
    if(encryptedKeyB64 == null) {
      encryptedKeyB64 = generateAndStoreAesKey();
    }

    // Convert key from base64 to byte array
    byte[] encryptedKey = Base64.decode(encryptedKeyB64, Base64.DEFAULT);

    // Decrypt the key using Android Security System
    byte[] key = decryptRsa(encryptedKey);

    // SecretKeySpec is a readily-usable implementation of SecretKey
    return new SecretKeySpec(key, AES);
  }

  /**
   * Creates the RSA pair only when the alias is absent, so repeated construction reuses the same
   * pair and the stored AES key stays decryptable.
   */
  private void setupKeyStore() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
    if(!keyStore.containsAlias("KEY_CLOUD_FREE")) {
      final Calendar start = Calendar.getInstance();
      final Calendar end = Calendar.getInstance();
      end.add(Calendar.YEAR, CERTIFICATE_VALIDITY_IN_YEARS);
      final KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                                                                .setAlias("KEY_CLOUD_FREE")
                                                                .setSubject(new X500Principal("CN=KEY_CLOUD_FREE"))
                                                                .setSerialNumber(BigInteger.ONE)
                                                                .setStartDate(start.getTime())
                                                                .setEndDate(end.getTime())
                                                                .build();
      final KeyPairGenerator generator;
      generator = KeyPairGenerator.getInstance(RSA, ANDROID_KEYSTORE);
      generator.initialize(spec);

      // The returned pair is not kept: the generator stores it in the KeyStore under the alias,
      // where the RSA helpers look it up.
      generator.generateKeyPair();
    }
  }
}
