package q0;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

/** A plugin that the app's Activity starts with itself and offers each URL before loading it. */
public abstract class BasePlugin {
    /**
     * MainActivity passes isTaskRoot() as isRoot, before the page exists.
     */
    public void onActivityCreate(Activity activity, boolean isRoot) {
    }

    /** Returns true when the plugin takes the URL, which then does not load as a page. */
    public boolean shouldOverrideUrlLoading(Activity activity, Uri url, JSONObject data) {
        // By default no URL is taken, so every URL loads as a page.
        return false;
    }
}
