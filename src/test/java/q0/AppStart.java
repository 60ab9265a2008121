package q0;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start on this host: opens the launcher Activity under Robolectric, loads each URL of
 * the property "urls" (split at spaces) into its page and prints the script the app sent back.
 * mvn -q test -Dtest=AppStart -Durls='median://localpreferences/nonpersistent/get?key=a&callback=cb'
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws InterruptedException {
        MainActivity activity = open();
        // With no property, "".split gives one empty entry, which the isEmpty check skips.
        for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
            if (!url.isEmpty()) {
                String script = load(activity, url);
                System.out.println(url + "\n  -> " + (script == null ? "(no reply)" : script));
            }
        }
    }

    /** Starts the app as the launcher does, with the key store that a device has. */
    static MainActivity open() {
        // addProvider does nothing if a provider with this name is already installed, so repeated
        // calls across tests are harmless.
        Security.addProvider(new AndroidKeyStoreProvider());
        Context context = RuntimeEnvironment.getApplication();
        // Takes the launcher from the manifest, so this fails if MainActivity is not the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start and resume, so the page and plugin exist on return.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static String load(MainActivity activity, String url) throws InterruptedException {
        return reply(activity, () -> activity.getWebView().loadUrl(url));
    }

    /** Runs the action, then returns the next script run in the page, or null after two seconds. */
    static String reply(MainActivity activity, Runnable action) throws InterruptedException {
        // Relies on getWebView() returning the AppWebView.
        ShadowWebView page = shadowOf((WebView) activity.getWebView());
        String before = page.getLastEvaluatedJavascript();
        action.run();
        // Up to 200 rounds of 10 ms, about two seconds before giving up.
        for (int i = 0; i < 200; i++) {
            // Runs tasks posted to the main thread, where replies from background work get
            // evaluated.
            shadowOf(Looper.getMainLooper()).idle();
            // Each reply is a new String, even when its text repeats the one before.
            if (page.getLastEvaluatedJavascript() != before) {
                return page.getLastEvaluatedJavascript();
            }
            Thread.sleep(10);
        }
        return null;
    }
}
