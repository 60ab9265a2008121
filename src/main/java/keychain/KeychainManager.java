/*
 * Stores string values, encrypted with AES/CBC/PKCS7, in the private preferences file
 * "user_preferences_keychain". The key is looked up in the Android keystore under the alias
 * "secret_key", and createSecretKey is called when no entry exists. handleRequest maps a request
 * path to set, get, delete or deleteAll. Each of these is queued on one single-thread executor, so
 * requests run one at a time in the order they were submitted. Set stores
 * "base64(ciphertext).base64(iv)", and get splits that string and decrypts it. Outcomes go to
 * CallbackHelper under the caller's callback id, as decrypted text or as a status string.
 */
package keychain;

import android.app.Activity;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

public class KeychainManager {

    private static final String LOG_TAG = "o0.v";
    /**
     * Loaded once in the constructor, and left null if loading fails.
     */
    private KeyStore keyStore = null;
    /**
     * Every public operation runs on this one worker thread, so a set followed by a get runs in
     * that order, and callbacks are invoked from this thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Reports the success flag, the output bytes, the IV and the failure. Only encrypt passes an
     * IV; decrypt passes null.
     */
    interface CryptoCallback {
        void onComplete(boolean success, byte[] data, byte[] iv, Exception e);
    }

    public KeychainManager() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore has to be loaded with a null parameter before getEntry can be
            // called.
            keyStore.load(null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "CryptoManager: Error occurred while initializing KeyStore", e);
        }
    }

    /**
     * Reports "success" straight after queuing the removal, because apply() writes asynchronously
     * and returns no error.
     */
    private static void removeValue(Activity activity, String key, String callbackId) {
        PreferencesStore.remove(activity, "user_preferences_keychain", key);
        CallbackHelper.runStatusCallback(activity, callbackId, "success");
    }

    /**
     * Clears every stored value but leaves the keystore key in place.
     */
    private static void deleteAll(Activity activity, String callbackId) {
        PreferencesStore.clear(activity, "user_preferences_keychain");
        CallbackHelper.runStatusCallback(activity, callbackId, "success");
    }

    private static void notifyReadResult(
            Activity activity,
            String callbackId,
            boolean success,
            byte[] data,
            byte[] iv,
            Exception e
    ) {
        if (success) {
            // Decodes the plaintext as UTF-8, the same encoding encryptAndStore used to build the
            // bytes.
            CallbackHelper.runDataCallback(activity, callbackId, new String(data, StandardCharsets.UTF_8));
        } else {
            Log.e(LOG_TAG, "get: ", e);
            CallbackHelper.runStatusCallback(activity, callbackId, "read-error");
        }
    }

    private static void notifySetResult(
            Activity activity,
            String key,
            String callbackId,
            boolean success,
            byte[] data,
            byte[] iv,
            Exception e
    ) {
        // Both parts use NO_WRAP, and Base64 never emits '.', so readValue can split on the dot
        // without ambiguity.
        if (success) {
            // Save to SharedPreferences
            PreferencesStore.putString(activity,
                    "user_preferences_keychain",
                    key,
                    Base64.encodeToString(data, Base64.NO_WRAP) + "."
                            + Base64.encodeToString(iv, Base64.NO_WRAP)
            );

            // With no callback id the value is still saved, but no success status is sent.
            if (TextUtils.isEmpty(callbackId)) {
                return;
            }

            CallbackHelper.runStatusCallback(activity, callbackId, "success");
        } else {
            Log.e(LOG_TAG, "KeychainManager.set: ", e);
            CallbackHelper.runStatusCallback(activity, callbackId, "write-error");
        }
    }

    /**
     * Sets up an AES key for CBC with PKCS7 padding and required randomized encryption, so the IV
     * is chosen at encryption time. Returns null if any step throws.
     */
    private SecretKey createSecretKey() {
        Log.d(LOG_TAG, "createKey: Creating key");

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES
            );
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    "secret_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(false)
                    .setRandomizedEncryptionRequired(true);
            // The generator must be initialised with the spec before generateKey is called.
            keyGenerator.init(builder.build());

            return keyGenerator.generateKey();
        } catch (Exception e) {
            Log.e(LOG_TAG, "getKey: Error creating Secret key", e);
            return null;
        }
    }

    /**
     * The IV must be the one saved by encrypt for this ciphertext. If the key or data does not
     * match, doFinal throws and the callback receives success=false. The callback runs on the
     * caller's thread.
     */
    private void decrypt(
            byte[] encryptedData,
            byte[] iv,
            CryptoCallback callback
    ) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKey secretKey = loadSecretKey();
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            callback.onComplete(true, cipher.doFinal(encryptedData), null, null);
        } catch (Exception e) {
            callback.onComplete(false, null, null, e);
        }
    }

    private void encrypt(byte[] data, CryptoCallback callback) {
        try {
            SecretKey secretKey = loadSecretKey();

            if (secretKey == null) {
                throw new Exception("Secret key is null");
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // No IV is passed in, so the cipher picks one; getIV() returns it after init so it can
            // be stored.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            callback.onComplete(true, cipher.doFinal(data), cipher.getIV(), null);
        } catch (Exception e) {
            callback.onComplete(false, null, null, e);
        }
    }

    /**
     * Returns the existing keystore entry, or creates a key when the entry is absent. If the
     * lookup itself throws, this returns null without creating a key.
     */
    private SecretKey loadSecretKey() {
        try {
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)
                    keyStore.getEntry("secret_key", null);
            if (secretKeyEntry != null) {
                return secretKeyEntry.getSecretKey();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getKey: ", e);
            return null;
        }

        return createSecretKey();
    }

    private void readValue(Activity activity, String key, String callbackId) {
        String result = PreferencesStore.getString(activity, "user_preferences_keychain", key, "");

        // A missing key reads as "", which gives "preference-not-found". A value written by set
        // always contains a '.', so it is never empty.
        if (TextUtils.isEmpty(result)) {
            CallbackHelper.runStatusCallback(activity, callbackId, "preference-not-found");
            return;
        }

        // The dot is escaped because split takes a regex; for example, "AAAA.BBBB" becomes
        // ["AAAA", "BBBB"].
        String[] combined = result.split("\\.");

        // Stored value is "<data>.<iv>", both parts are needed
        if (combined.length < 2) {
            CallbackHelper.runStatusCallback(activity, callbackId, "read-error");
            return;
        }

        // DEFAULT decoding accepts the NO_WRAP text written by notifySetResult.
        byte[] encryptedData = Base64.decode(combined[0], Base64.DEFAULT);
        byte[] iv = Base64.decode(combined[1], Base64.DEFAULT);

        decrypt(encryptedData, iv, (success, data, securediv, e) ->
                notifyReadResult(activity, callbackId, success, data, securediv, e));
    }

    private void encryptAndStore(String value, Activity activity, String key, String callbackId) {
        encrypt(value.getBytes(StandardCharsets.UTF_8), (success, data, iv, e) ->
                notifySetResult(activity, key, callbackId, success, data, iv, e));
    }

    /**
     * Each of the four public operations queues its work and returns at once; results arrive later
     * through the callback id.
     */
    public void deleteValue(Activity activity, String key, String callbackId) {
        executor.execute(() -> KeychainManager.removeValue(activity, key, callbackId));
    }

    public void deleteAllValues(Activity activity, String callbackId) {
        executor.execute(() -> KeychainManager.deleteAll(activity, callbackId));
    }

    public void getValue(Activity activity, String key, String callbackId) {
        executor.execute(() -> KeychainManager.this.readValue(activity, key, callbackId));
    }

    public void setValue(Activity activity, String key, String value, String callbackId) {
        executor.execute(() -> KeychainManager.this.encryptAndStore(value, activity, key, callbackId));
    }

    /**
     * Ignores a null URI and any path without "/keychain/". After that the path must match
     * exactly, so an unknown keychain path does nothing. The callback id comes from
     * "statuscallback", else from "callback", else is "". For example, path "/keychain/get" with
     * {"callback":"cb1","key":"k"} calls getValue(activity, "k", "cb1"). A missing "key" or
     * "value" becomes "".
     */
    public void handleRequest(Activity activity, Uri requestUri, JSONObject requestJson) {
        if (requestUri != null) {
            String path = requestUri.getPath();
            Objects.requireNonNull(path);
            if (path.contains("/keychain/")) {
                String callbackId = requestJson.optString(
                        "statuscallback",
                        requestJson.optString("callback", "")
                );
                if ("/keychain/set".equals(requestUri.getPath())) {
                    setValue(
                            activity,
                            requestJson.optString("key"),
                            requestJson.optString("value"),
                            callbackId
                    );
                } else if ("/keychain/get".equals(requestUri.getPath())) {
                    getValue(activity, requestJson.optString("key"), callbackId);
                } else if ("/keychain/delete".equals(requestUri.getPath())) {
                    deleteValue(activity, requestJson.optString("key"), callbackId);
                } else if ("/keychain/deleteAll".equals(requestUri.getPath())) {
                    deleteAllValues(activity, callbackId);
                }
            }
        }
    }
}
