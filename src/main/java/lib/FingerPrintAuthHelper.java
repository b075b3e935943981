/*
 * Saves a username and a password that is encrypted with an Android Keystore AES key requiring
 * user authentication, and reads them back after a later fingerprint check. init checks the lock
 * screen, the permission and the enrolled fingerprints, then loads the keystore, creating the key
 * when no IV is stored yet. savePassword and getPassword build an AES/CBC/PKCS7 cipher and pass it
 * to FingerprintManager.authenticate; on success the matching listener encrypts or decrypts with
 * the cipher that comes back. Ciphertext and IV are kept as hex strings in a private
 * SharedPreferences file, beside the username in plain form. Errors go to lastError or to the
 * caller's Callback.
 */
package lib;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import net.beldelix.bbs.R;

public class FingerPrintAuthHelper {
    /**
     * These preference keys live in the FingerPrintAuthHelper preferences file, and
     * deleteSavedData removes all three.
     */
    private static final String ENCRYPTED_PASS_SHARED_PREF_KEY = "BBSMOBIL_ENCRYPTED_PASS_SHARED_PREF_KEY";
    private static final String ENCRYPTED_USERNAME_SHARED_PREF_KEY = "BBSMOBIL_ENCRYPTED_USER_SHARED_PREF_KEY";
    private static final String LAST_USED_IV_SHARED_PREF_KEY = "BBSMOBIL_LAST_USED_IV_SHARED_PREF_KEY";
    /**
     * This alias names the single AES key used for both encryption and decryption.
     */
    private static final String MY_APP_ALIAS = "BBSMOBIL";
    private static final String FINGER_PRINT_HELPER = "FingerPrintAuthHelper";
    /**
     * Upper-case digits, so encodeBytes emits upper-case hex; decodeBytes accepts either case.
     */
    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();
    
    
    private final Context context;
    private KeyStore keyStore;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private KeyGenerator keyGenerator;
    /**
     * Holds the latest message set by init, encryptPassword or saveDataOnly. Nothing resets it, so
     * it can still describe an earlier failure.
     */
    private String lastError;
    User user;

    public FingerPrintAuthHelper(Context appContext) {
        context = appContext;
        user = new User(context);
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Must return true before savePassword, getPassword or saveDataOnly, since they use the
     * keystore loaded here. The checks run in order: secure lock screen, USE_FINGERPRINT
     * permission, enrolled fingerprints, then keystore. The first one that fails sets lastError
     * and returns false.
     */
    public boolean init(){
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

        if (!keyguardManager.isKeyguardSecure()) {
            // Show a message that the user hasn't set up a fingerprint or lock screen.
            setError(R.string.noFingerPrintLock);
            return false;
        }

        if (!hasPermission()){
            setError(R.string.noFingerPrintPermission);
            return false;
        }

        if (fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints()) {
            setError(R.string.noFingerPrintRegistered);
            return false;
        }

        if (!initKeyStore()) return false;

        return true;
    }

    private Cipher createCipher(int opmode) throws NoSuchPaddingException, NoSuchAlgorithmException, UnrecoverableKeyException,
            KeyStoreException, InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        // When no key exists under the alias the cipher is null, which encryptPassword reports as
        // noCipherCreation.
        Key key = keyStore.getKey(MY_APP_ALIAS, null);
        if (key == null)
            return null;

        // Encryption lets the provider pick a fresh IV, which encryptPassword stores with the
        // ciphertext. Decryption reuses the last stored IV, so only the most recent encryption
        // can be decrypted. Decryption needs an IV to have been saved first.
        if (opmode == Cipher.ENCRYPT_MODE){
            cipher.init(opmode, key);
        }else{
            byte[] iv = getLastIv();
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(opmode, key, ivSpec);
        }
        return cipher;
    }

    /**
     * setUserAuthenticationRequired(true) makes the key usable only after the user authenticates,
     * which is why ciphers are unlocked through FingerprintManager.authenticate.
     */
    private KeyGenParameterSpec createKeyGenParameterSpec() {
        return new KeyGenParameterSpec.Builder(MY_APP_ALIAS, KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build();
    }


    private boolean initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The AndroidKeyStore must be loaded with a null parameter before getKey can be called
            // on it.
            keyStore.load(null);
            byte[] iv = getLastIv();

            // A stored IV means data was encrypted with the current key, so that key is kept. With
            // no IV a new key is generated under the alias, replacing any key already stored
            // there.
            if (iv == null) {
                KeyGenParameterSpec spec = createKeyGenParameterSpec();
                keyGenerator.init(spec);
                keyGenerator.generateKey();
            }
        } catch (Throwable e) {
            setError("Failed init of keyStore & keyGenerator: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Any exception from cipher creation or authenticate reaches the callback's onFailure.
     * Results arrive through the listener's callbacks.
     */
    private void authenticate(CancellationSignal cancellationSignal, FingerPrintAuthenticationListener listener , int opmode) {
        try{
            // The permission is checked again at call time, not only in init.
            if (hasPermission()) {
                Cipher cipher = createCipher(opmode);
                FingerprintManager.CryptoObject crypto = new FingerprintManager.CryptoObject(cipher);
                // The listener receives help, failure and success events. On success the result's
                // CryptoObject carries the same cipher back, now authorized.
                fingerprintManager.authenticate(crypto, cancellationSignal, 0 /* flags */, listener, null);
            }else {
                listener.getCallback().onFailure(Utils.getStringByLocale(context, R.string.noFingerPrintPermission, user.getLang()));
            }
        }catch (Throwable e){
            listener.getCallback().onFailure(Utils.getStringByLocale(context, R.string.authError, user.getLang()) + ": " + e.getMessage());
        }
    }

    /**
     * Returns the hex ciphertext, or null when nothing has been saved.
     */
    private String getSavedEncryptedPassword() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            return preferences.getString(ENCRYPTED_PASS_SHARED_PREF_KEY, null);
        }
        return null;
    }

    private void saveEncryptedPassword(String encryptedData) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(ENCRYPTED_PASS_SHARED_PREF_KEY, encryptedData);
        // commit writes synchronously, so the value is stored before the listener reports success.
        editor.commit();
    }

    private void saveUsername(String encryptedData){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(ENCRYPTED_USERNAME_SHARED_PREF_KEY, encryptedData);
        editor.commit();
    }

    /**
     * Returns the username exactly as it was saved, which is plain text despite the key name, or
     * null when none is saved.
     */
    public String getUsename() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null){
            return preferences.getString(ENCRYPTED_USERNAME_SHARED_PREF_KEY, null);
        }
        return null;
    }

    /**
     * Removing the IV too makes the next init generate a fresh key. apply writes asynchronously,
     * unlike the commit calls used when saving.
     */
    public void deleteSavedData(){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(ENCRYPTED_PASS_SHARED_PREF_KEY);
        editor.remove(ENCRYPTED_USERNAME_SHARED_PREF_KEY);
        editor.remove(LAST_USED_IV_SHARED_PREF_KEY);
        editor.apply();
    }
    /**
     * Returns null when no IV is stored; a malformed hex string makes decodeBytes throw
     * IllegalArgumentException.
     */
    private byte[] getLastIv() {
        SharedPreferences preferences = getSharedPreferences();
        if (preferences != null) {
            String hexEncodedValue = preferences.getString(LAST_USED_IV_SHARED_PREF_KEY, null);
            if (hexEncodedValue != null)
                return decodeBytes(hexEncodedValue);
        }
        return null;
    }

    private void saveIv(byte[] iv) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(LAST_USED_IV_SHARED_PREF_KEY, encodeBytes(iv));
        editor.commit();
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(FINGER_PRINT_HELPER, Context.MODE_PRIVATE);
    }

    private boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * No data is written until the user's fingerprint is accepted. The outcome arrives later
     * through callback: onSuccess after storing, onFailure on errors or an unrecognized finger.
     */
    public void savePassword(String username, String password, CancellationSignal cancellationSignal, Callback callback) {
        authenticate(cancellationSignal, new FingerPrintEncryptPasswordListener(callback, username, password),  Cipher.ENCRYPT_MODE);
    }

    public void getPassword(CancellationSignal cancellationSignal, Callback callback) {
        authenticate(cancellationSignal, new FingerPrintDecryptPasswordListener(callback),  Cipher.DECRYPT_MODE);
    }

    /**
     * Writes the whole password through the cipher, then saves the hex ciphertext and the cipher's
     * IV as a pair; the IV saved last is the one createCipher uses for decryption. An empty
     * password or a null cipher fails early with lastError set. A null password throws, is caught
     * below and also returns false.
     */
    public boolean encryptPassword(Cipher cipher, String password) {
        try {
            if(password.isEmpty()){
                setError(R.string.passwordEmpty);
                return false;
            } else if(cipher == null) {
                setError(R.string.noCipherCreation);
                return false;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(baos, cipher);
            cipherOutputStream.write(password.getBytes(Charset.defaultCharset()));
            cipherOutputStream.flush();
            // Closing the stream, not just flushing it, emits the final padded CBC block; without
            // it the stored ciphertext would be cut short.
            cipherOutputStream.close();
            saveEncryptedPassword(encodeBytes(baos.toByteArray()));
            saveIv(cipher.getIV());
            return true;
        }catch (Throwable e){
            setError(Utils.getStringByLocale(context,R.string.encryptionFailed, user.getLang()) + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Convert hex binary representation back to byte array.
     */
    private static byte[] decodeBytes(String data) {
        // Each pair of hex digits becomes one byte, high digit first; "3F", for example, gives
        // 3*16+15 = 63. Odd length or a non-hex character throws IllegalArgumentException.
        int len = data.length();
        if (len % 2 != 0)
            throw new IllegalArgumentException("HexBinary needs to be even-length: " + data);

        byte[] r = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int h = hexToBin(data.charAt(i));
            int l = hexToBin(data.charAt(i + 1));
            if (h == -1 || l == -1)
                throw new IllegalArgumentException("Contains illegal character for hexBinary: " + data);

            // Values from 128 to 255 wrap to negative bytes when cast, so "FF" gives 255 and is
            // stored as -1.
            r[i / 2] = (byte) (h * 16 + l);
        }

        return r;
    }

    /**
     * Maps one hex digit in either case to 0 through 15, and anything else to -1.
     */
    private static int hexToBin(char ch) {
        if ('0' <= ch && ch <= '9') return ch - '0';
        if ('A' <= ch && ch <= 'F') return ch - 'A' + 10;
        if ('a' <= ch && ch <= 'f') return ch - 'a' + 10;
        return -1;
    }

    /**
     * Produces two upper-case hex digits per byte. Masking with 0x0F removes sign extension, so
     * byte -1 gives "FF" and byte 10 gives "0A".
     */
    public String encodeBytes(byte[] message) {
        final StringBuilder hexString = new StringBuilder(2 * message.length);
        for (byte b : message) {
            hexString.append(hexCode[(b >> 4) & 0x0F])
                    .append(hexCode[b & 0x0F]);
        }
        return hexString.toString();
    }

    /**
     * Reads the stored hex ciphertext through the authorized cipher one byte at a time, then
     * decodes the plaintext with the default charset, matching encryptPassword. Returns null when
     * no ciphertext is stored.
     */
    private String decipher(Cipher cipher) throws IOException, IllegalBlockSizeException, BadPaddingException {
        String encryptedData = getSavedEncryptedPassword();

        if (encryptedData != null) {
            byte[] data = decodeBytes(encryptedData);
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(data), cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
            cipherInputStream.close();

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < values.size(); i++) {
                bytes[i] = values.get(i);
            }
            return new String(bytes, Charset.defaultCharset());
        }
        return null;
    }

    private void setError(String err) {
        lastError = err;
        Log.w(FINGER_PRINT_HELPER, err);
    }

    private void setError(int resourceId) {
        lastError = Utils.getStringByLocale(context, resourceId, user.getLang());
        Log.w(FINGER_PRINT_HELPER, lastError);
    }

    /**
     * Encrypts with a cipher created directly, with no fingerprint prompt. The username is saved
     * only if encryption succeeded, and errors go to lastError rather than to a callback.
     */
    public void saveDataOnly(String username, String password) {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
            if (encryptPassword(cipher, password)) saveUsername(username);
        } catch (Exception e) {
            setError(Utils.getStringByLocale(context, R.string.encryptionFailed, user.getLang()) + ": " + e.getMessage());
        }
    }

    /**
     * Receives the outcome of savePassword and getPassword. After encryption onSuccess gets the
     * text "Encrypted" for both arguments; after decryption it gets the stored username and
     * password. onHelp forwards the sensor's help id and text.
     */
    public interface Callback {
        void onSuccess(String username, String password);

        void onFailure(String message);

        void onHelp(int helpMsgtId, String helpString);
    }

    /**
     * Base listener that maps FingerprintManager events onto Callback; subclasses supply the
     * success handling.
     */
    protected class FingerPrintAuthenticationListener extends FingerprintManager.AuthenticationCallback {
        protected final Callback callback;

        public FingerPrintAuthenticationListener(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // A cancellation (FINGERPRINT_ERROR_CANCELED) is silent. Any other error reports the
            // localized prefix plus the code in brackets and the system text.
            if(errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                String err = Utils.getStringByLocale(context, R.string.authError, user.getLang()) + " [" + errMsgId + "] " + errString;
                callback.onFailure(err);
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            callback.onHelp(helpMsgId, helpString.toString());
        }

        @Override
        public void onAuthenticationFailed() {
            callback.onFailure(Utils.getStringByLocale(context, R.string.fingerAuthError, user.getLang()));
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        }

        public Callback getCallback(){
            return this.callback;
        }
    }

    private class FingerPrintEncryptPasswordListener extends FingerPrintAuthenticationListener {
        private final String password;
        private final String username;


        public FingerPrintEncryptPasswordListener(Callback callback, String username, String password) {
            super(callback);
            this.password = password;
            this.username = username;
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // This is the cipher given to authenticate, now usable with the authentication-bound
            // key.
            FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
            Cipher cipher = cryptoObject.getCipher();
            boolean success = false;
            try {
                success = encryptPassword(cipher, password);
                if (success) {
                    // The username is stored only after the ciphertext and IV have been saved.
                    saveUsername(username);
                    callback.onSuccess("Encrypted", "Encrypted");
                } else {
                    callback.onFailure(Utils.getStringByLocale(context,R.string.encryptionFailed, user.getLang()));
                }
            }catch (Exception e) {
                callback.onFailure(Utils.getStringByLocale(context,R.string.encryptionFailed, user.getLang()) + ": " + e.getMessage());
            }
        }

    }

    protected class FingerPrintDecryptPasswordListener extends FingerPrintAuthenticationListener {
        public FingerPrintDecryptPasswordListener(Callback callback) {
            super(callback);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
            Cipher cipher = cryptoObject.getCipher();

            try{
                // Decrypts with the IV saved by the most recent encryption; the username is read
                // as stored, not deciphered.
                String password = decipher(cipher);
                String username = getUsename();
                if(password != null) callback.onSuccess(username, password);
                else callback.onFailure("Failed deciphering");
            }catch (Exception e){
                callback.onFailure("Deciphering failed: " + e.getMessage());

            }
        }
    }
}
