package q0;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The page. Each URL it navigates to, or is asked to load, goes to the Activity's plugin first. */
public class AppWebView extends WebView implements WebViewInterface {
    private final MainActivity activity;

    public AppWebView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        getSettings().setJavaScriptEnabled(true);
        // This client catches navigations the page starts. Returning true stops the WebView from
        // loading the URL.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return activity.handleUrl(url);
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        // WebView does not pass loadUrl calls through shouldOverrideUrlLoading, so they are
        // offered to the plugin here as well.
        if (!activity.handleUrl(url)) {
            super.loadUrl(url);
        }
    }

    @Override
    public void runJavascript(String script) {
        // The script's result is discarded. Under Robolectric the script shows up as the last
        // evaluated JavaScript.
        evaluateJavascript(script, null);
    }
}
