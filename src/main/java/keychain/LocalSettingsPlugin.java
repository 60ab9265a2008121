/*
 * Plugin that claims local-preferences URLs from the web view and routes them by path segment to
 * one of four static handlers: keychain, non-persistent preferences, persistent preferences and
 * the file system. The handlers are created on the first onActivityCreate and shared by every
 * later activity, and routing needs them to be in place. The data store must be enabled in
 * AppConfig for any request to run.
 */
package keychain;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.util.Objects;

import org.json.JSONObject;

import q0.AppConfig;
import q0.BasePlugin;

public class LocalSettingsPlugin extends BasePlugin {
    private static NonPersistentPreferences nonPersistentHandler;
    private static PersistentPreferences persistentHandler;
    private static FileSystemHandler fileSystemHandler;
    private static KeychainManager keychainHandler;
    private static final String TAG;

    static {
        TAG = "o";
    }

    public LocalSettingsPlugin() {
        super();
    }

    @Override
    public void onActivityCreate(Activity activity, boolean isRoot) {
        // Handlers are static and are made once, so a recreated activity keeps the same executors
        // and their request order.
        if(LocalSettingsPlugin.nonPersistentHandler != null) {
            return;
        }

        LocalSettingsPlugin.nonPersistentHandler = new NonPersistentPreferences();
        LocalSettingsPlugin.persistentHandler = new PersistentPreferences(activity);
        LocalSettingsPlugin.fileSystemHandler = new FileSystemHandler();
        LocalSettingsPlugin.keychainHandler = new KeychainManager();
    }

    @Override
    public boolean shouldOverrideUrlLoading(Activity activity, Uri url, JSONObject serverData) {
        AppConfig appConfig = AppConfig.getInstance(activity);
        // Returns false, leaving the URL to other handlers, unless the scheme is one of the two
        // accepted ones and the host is localpreferences.
        if(!"median".equals(url.getScheme()) && !"gonative".equals(url.getScheme()) || !"localpreferences".equals(url.getHost())) {
            return false;
        }

        if(appConfig.dataStoreEnabled) {
            this.handleLocalPreferences(activity, url, serverData);
            return true;
        }

        // A matching URL is still reported as handled while the store is disabled; the request is
        // only logged.
        Log.e(TAG, "shouldOverrideUrlLoading: Native data store plugin disabled");
        return true;
    }

    protected void handleLocalPreferences(Activity activity, Uri url, JSONObject serverData) {
        String path = url.getPath();
        Objects.requireNonNull(path);
        // Keychain requests answer not-supported when no keychain handler exists, using the same
        // statuscallback-then-callback lookup as the other handlers.
        if(path.contains("/keychain/")) {
            if(LocalSettingsPlugin.keychainHandler == null) {
                CallbackHelper.runStatusCallback(activity, serverData.optString(
                        "statuscallback", serverData.optString("callback", "")), "not-supported");
                return;
            }

            LocalSettingsPlugin.keychainHandler.handleRequest(activity, url, serverData);
            return;
        }

        path = url.getPath();
        Objects.requireNonNull(path);
        // The segment checks include both slashes, so /nonpersistent/ paths never match
        // /persistent/, and the order of these tests does not change the route.
        if(path.contains("/nonpersistent/")) {
            LocalSettingsPlugin.nonPersistentHandler.handleRequest(activity, url, serverData);
            return;
        }

        path = url.getPath();
        Objects.requireNonNull(path);
        if(path.contains("/persistent/")) {
            LocalSettingsPlugin.persistentHandler.handleRequest(activity, url, serverData);
            return;
        }

        path = url.getPath();
        Objects.requireNonNull(path);
        if(path.contains("/filesystem/")) {
            LocalSettingsPlugin.fileSystemHandler.handleRequest(activity, url, serverData);
        }
    }
}
