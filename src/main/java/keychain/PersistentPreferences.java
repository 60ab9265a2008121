/*
 * Mirrors the non-persistent handler for the user_preferences_backup store through
 * PreferencesStore, with the same request paths, single-thread ordering and JavaScript status
 * replies. Set, delete and deleteAll also call BackupManager.dataChanged, which asks the platform
 * backup service to schedule a backup of the app's data; reads do not. Only fetchValue is static,
 * since it needs no backup manager.
 */
package keychain;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PersistentPreferences {
    private final Executor executor;
    private final BackupManager backupManager;

    public PersistentPreferences(Activity activity) {
        super();
        this.executor = Executors.newSingleThreadExecutor();
        // The BackupManager is bound to the application, so the handler holds no activity.
        this.backupManager = new BackupManager(activity.getApplicationContext());
    }

    private void getAsync(Activity activity, String key, String callback) {
        this.executor.execute(() -> PersistentPreferences.fetchValue(activity, key, callback));
    }

    private void removeValue(Activity activity, String key, String callback) {
        PreferencesStore.remove(activity, "user_preferences_backup", key);
        CallbackHelper.runStatusCallback(activity, callback, "success");
        // Unlike storeValue, this posts the status reply before the backup notice; both calls
        // happen on the worker thread.
        this.backupManager.dataChanged();
    }

    private void clearValues(Activity activity, String callback) {
        PreferencesStore.clear(activity, "user_preferences_backup");
        CallbackHelper.runStatusCallback(activity, callback, "success");
        this.backupManager.dataChanged();
    }

    /**
     * Empty and never-set values are indistinguishable here, and both answer preference-not-found.
     */
    private static void fetchValue(Activity activity, String key, String callback) {
        String value = PreferencesStore.getString(activity, "user_preferences_backup", key, "");
        if(TextUtils.isEmpty(value)) {
            CallbackHelper.runStatusCallback(activity, callback, "preference-not-found");
            return;
        }

        CallbackHelper.runDataCallback(activity, callback, value);
    }

    private void storeValue(Activity activity, String key, String value, String jsCallback) {
        PreferencesStore.putString(activity, "user_preferences_backup", key, value);
        // The backup notice comes right after the write and before the reply, and is sent whether
        // or not a callback name was given.
        this.backupManager.dataChanged();
        if(!TextUtils.isEmpty(jsCallback)) {
            CallbackHelper.runStatusCallback(activity, jsCallback, "success");
        }
    }

    private void setAsync(Activity activity, String key, String value, String callback) {
        // These lambdas capture the instance, unlike the static ones in the non-persistent
        // handler, because storeValue, removeValue and clearValues use the backup manager.
        this.executor.execute(() -> this.storeValue(activity, key, value, callback));
    }

    public void removeAsync(Activity activity, String key, String jsCallback) {
        this.executor.execute(() -> this.removeValue(activity, key, jsCallback));
    }

    public void clearAsync(Activity activity, String callback) {
        this.executor.execute(() -> this.clearValues(activity, callback));
    }

    /**
     * Ignores a null URI and paths outside /persistent/; once a path matches, params must be
     * non-null, and unknown actions such as /persistent/other are dropped without a reply.
     */
    public void handleRequest(Activity activity, Uri requestUri, JSONObject params) {
        if(requestUri != null) {
            String path = requestUri.getPath();
            Objects.requireNonNull(path);
            if(path.contains("/persistent/")) {
                // The reply target is statuscallback, else callback, else empty, which suppresses
                // the reply in CallbackHelper.
                String callback = params.optString("statuscallback", params.optString("callback", ""));
                if("/persistent/set".equals(requestUri.getPath())) {
                    this.setAsync(activity, params.optString("key"), params.optString("value"), callback);
                }
                else if("/persistent/get".equals(requestUri.getPath())) {
                    this.getAsync(activity, params.optString("key"), callback);
                }
                else if("/persistent/delete".equals(requestUri.getPath())) {
                    this.removeAsync(activity, params.optString("key"), callback);
                }
                else if("/persistent/deleteAll".equals(requestUri.getPath())) {
                    this.clearAsync(activity, callback);
                }
            }
        }
    }
}
