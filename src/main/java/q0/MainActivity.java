package q0;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import keychain.CallbackHelper;
import keychain.LocalSettingsPlugin;

/** The launcher: hosts the page and offers every URL it loads to the plugin first. */
public class MainActivity extends Activity implements WebViewHost {
    private BasePlugin plugin;
    private AppWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plugin must exist before the page is built, because every load goes through
        // handleUrl.
        plugin = new LocalSettingsPlugin();
        plugin.onActivityCreate(this, isTaskRoot());
        webView = new AppWebView(this);
        setContentView(webView);
    }

    @Override
    public WebViewInterface getWebView() {
        return webView;
    }

    /** Hands the URL to the plugin, with its query parameters as data; true when it is taken. */
    boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> data = new HashMap<>();
        // Opaque URIs such as mailto: throw on getQueryParameterNames, so they go to the plugin
        // with empty data.
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                // Each name appears once, with its first value decoded. For example, ?key=a&key=b
                // gives key=a.
                data.put(name, uri.getQueryParameter(name));
            }
        }
        return plugin.shouldOverrideUrlLoading(this, uri, new JSONObject(data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The storage permission is requested with code 199. Results for other codes do not reach
        // CallbackHelper.
        if (requestCode == 199) {
            CallbackHelper.onRequestPermissionsResult(permissions, grantResults);
        }
    }
}
