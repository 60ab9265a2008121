/*
 * Sends results back to JavaScript in the activity's web view. JsUtils.createJsForCallback builds
 * a script for the callback id, and it runs only when the activity is a WebViewHost. An empty
 * callback id skips everything. The two status helpers send {"success":true} or
 * {"success":false,"error":...}.
 */
package plugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import q0.JsUtils;
import q0.WebViewHost;

public abstract class PluginUtils {
    /**
     * Returns false and drops the script when the activity hosts no web view.
     */
    public static boolean dispatchToActivity(Activity activity, String script) {
        if (activity instanceof WebViewHost) {
            ((WebViewHost) activity).getWebView().runJavascript(script);
            return true;
        }

        return false;
    }

    public static void sendCallback(Activity activity, String callbackId, JSONObject data) {
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }

        String resultScript = JsUtils.createJsForCallback(callbackId, data);
        // The result of the dispatch is ignored, so a host without a web view silently gets
        // nothing.
        PluginUtils.dispatchToActivity(activity, resultScript);
    }

    /**
     * For example, error "read-error" sends {"success":false,"error":"read-error"} to the
     * callback.
     */
    public static void sendErrorCallback(Activity activity, String callbackId, String error) {
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        // put declares JSONException; if it is thrown, the error is logged and no callback is
        // sent.
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("success", false);
            eventData.put("error", error);
            String resultScript = JsUtils.createJsForCallback(callbackId, eventData);
            PluginUtils.dispatchToActivity(activity, resultScript);
        } catch (JSONException e) {
            Log.e("PluginUtils", "sendErrorCallback: ", e);
        }

    }

    public static void sendSuccessCallback(Activity activity, String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("success", true);
            String resultScript = JsUtils.createJsForCallback(callbackId, eventData);
            PluginUtils.dispatchToActivity(activity, resultScript);
        } catch (JSONException e) {
            Log.e("PluginUtils", "sendErrorCallback: ", e);
        }
    }
}
