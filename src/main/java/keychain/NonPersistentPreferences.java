/*
 * Handles set, get, delete and deleteAll for key-value strings kept in the user_preferences store
 * through PreferencesStore. handleRequest maps the exact URI path to an async method. Every
 * operation is queued on one single-thread executor, so operations run one at a time in the order
 * received. Each finishes by posting a status, or for get the value, to the page's JavaScript
 * callback.
 */
package keychain;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NonPersistentPreferences {
    private final Executor executor;

    public NonPersistentPreferences() {
        super();
        this.executor = Executors.newSingleThreadExecutor();
    }

    private void getAsync(Activity activity, String key, String callback) {
        this.executor.execute(() -> NonPersistentPreferences.fetchValue(activity, key, callback));
    }

    private static void removeValue(Activity activity, String key, String callback) {
        PreferencesStore.remove(activity, "user_preferences", key);
        CallbackHelper.runStatusCallback(activity, callback, "success");
    }

    private static void clearValues(Activity activity, String callback) {
        PreferencesStore.clear(activity, "user_preferences");
        CallbackHelper.runStatusCallback(activity, callback, "success");
    }

    /**
     * The default is the empty string, so a key that was never set and one stored as an empty
     * value both answer preference-not-found.
     */
    private static void fetchValue(Activity activity, String key, String callback) {
        String value = PreferencesStore.getString(activity, "user_preferences", key, "");
        if(TextUtils.isEmpty(value)) {
            CallbackHelper.runStatusCallback(activity, callback, "preference-not-found");
            return;
        }

        CallbackHelper.runDataCallback(activity, callback, value);
    }

    private static void storeValue(Activity activity, String key, String value, String jsCallback) {
        PreferencesStore.putString(activity, "user_preferences", key, value);
        // This check matches runStatusCallback's own, so a set without a callback name stays
        // silent either way.
        if(!TextUtils.isEmpty(jsCallback)) {
            CallbackHelper.runStatusCallback(activity, jsCallback, "success");
        }
    }

    private void setAsync(Activity activity, String key, String value, String callback) {
        this.executor.execute(() -> NonPersistentPreferences.storeValue(activity, key, value, callback));
    }

    public void removeAsync(Activity activity, String key, String jsCallback) {
        this.executor.execute(() -> NonPersistentPreferences.removeValue(activity, key, jsCallback));
    }

    public void clearAsync(Activity activity, String callback) {
        this.executor.execute(() -> NonPersistentPreferences.clearValues(activity, callback));
    }

    /**
     * Does nothing for a null URI or an unknown path; params must be non-null once the path
     * matches, and a URI without a path fails requireNonNull.
     */
    public void handleRequest(Activity activity, Uri requestUri, JSONObject params) {
        if(requestUri != null) {
            String path = requestUri.getPath();
            Objects.requireNonNull(path);
            if(path.contains("/nonpersistent/")) {
                // The reply goes to statuscallback when given, else callback, else an empty name
                // that disables the reply.
                String callback = params.optString("statuscallback", params.optString("callback", ""));
                if("/nonpersistent/set".equals(requestUri.getPath())) {
                    // A missing key or value reads as an empty string.
                    this.setAsync(activity, params.optString("key"), params.optString("value"), callback);
                }
                else if("/nonpersistent/get".equals(requestUri.getPath())) {
                    this.getAsync(activity, params.optString("key"), callback);
                }
                else if("/nonpersistent/delete".equals(requestUri.getPath())) {
                    this.removeAsync(activity, params.optString("key"), callback);
                }
                else if("/nonpersistent/deleteAll".equals(requestUri.getPath())) {
                    this.clearAsync(activity, callback);
                }
            }
        }
    }
}
