/*
 * Bridges native work back to JavaScript in a hosting web view and tracks runtime-permission
 * requests. requestPermissions answers a listener at once when every permission is already held;
 * otherwise it queues the listener in a shared static list until onRequestPermissionsResult drains
 * the list. The status and data helpers build a JavaScript callback call from a JSON payload and
 * post it to the activity's UI thread. There it runs only if the activity is a WebViewHost.
 */
package keychain;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import q0.JsUtils;
import q0.WebViewHost;
import q0.WebViewInterface;

public abstract class CallbackHelper {
    /**
     * Listeners awaiting a system permission answer, shared by all callers and emptied on each
     * result.
     */
    private static ArrayList<PendingRequest> pendingRequests;

    static {
        CallbackHelper.pendingRequests = new ArrayList<>();
    }

    public CallbackHelper() {
        super();
    }

    public static void requestPermissions(Activity activity, String[] permissionName, ResultCallback listener) {
        // Stops at the first permission not granted and asks for the whole array under request
        // code 199, so the listener later receives results for every name. With nothing missing,
        // the listener is called synchronously with every entry PERMISSION_GRANTED; for example,
        // two names give {0, 0}, and an empty array gives empty results.
        for(int i = 0; i < permissionName.length; ++i) {
            if(ContextCompat.checkSelfPermission(activity, permissionName[i]) != PackageManager.PERMISSION_GRANTED) {
                if(listener != null) {
                    CallbackHelper.pendingRequests.add(new PendingRequest(permissionName, listener));
                }

                ActivityCompat.requestPermissions(activity, permissionName, 199);
                return;
            }
        }

        if(listener != null) {
            int length = permissionName.length;
            int[] grantResults = new int[length];
            for(int j = 0; j < length; ++j) {
                grantResults[j] = PackageManager.PERMISSION_GRANTED;
            }

            listener.onResult(permissionName, grantResults);
        }
    }

    /** Answers, then forgets, every request kept by requestPermissions, with the user's choice. */
    public static void onRequestPermissionsResult(String[] permissionName, int[] grantResults) {
        // Copying before clearing lets a callback queue a new request without that request being
        // cleared in the same pass or disturbing this loop.
        ArrayList<PendingRequest> answered = new ArrayList<>(CallbackHelper.pendingRequests);
        CallbackHelper.pendingRequests.clear();
        for(PendingRequest request : answered) {
            request.callback.onResult(permissionName, grantResults);
        }
    }

    private static void evaluateInActivity(Activity activity, String script) {
        // Scripts for an activity that is not a WebViewHost are dropped silently.
        if(activity instanceof WebViewHost) {
            CallbackHelper.evaluateJavascript(((WebViewHost)activity).getWebView(), script);
        }
    }

    public static void loadUrlInWebView(WebViewInterface webView, String url) {
        if(url != null && webView != null) {
            webView.loadUrl(url);
        }
    }

    public static void evaluateJavascript(WebViewInterface webView, String scriptCommand) {
        if(scriptCommand != null && webView != null) {
            webView.runJavascript(scriptCommand);
        }
    }

    public static void runOnUiThread(Activity activity, String scriptCommand) {
        activity.runOnUiThread(() -> CallbackHelper.evaluateInActivity(activity, scriptCommand));
    }

    public static void runDataCallback(Activity activity, String jsCallback, String data) {
        // No callback name means the caller wants no answer, so nothing is built or posted.
        if(TextUtils.isEmpty(jsCallback)) {
            return;
        }

        try {
            String js = JsUtils.createJsForCallback(jsCallback, new JSONObject().put("data", data).put("status", "success"));
            CallbackHelper.runOnUiThread(activity, js);
        }
        catch(JSONException e) {
            Log.e("LocalSettings", "runStatusCallback: JSON error ", e);
        }
    }

    public static void runStatusCallback(Activity activity, String jsCallback, String type) {
        if(TextUtils.isEmpty(jsCallback)) {
            return;
        }

        try {
            String js = JsUtils.createJsForCallback(jsCallback, new JSONObject().put("status", type));
            CallbackHelper.runOnUiThread(activity, js);
        }
        catch(JSONException e) {
            Log.e("LocalSettings", "runStatusCallback: JSON error ", e);
        }
    }
}
