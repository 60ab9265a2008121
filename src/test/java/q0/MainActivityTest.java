/*
 * Robolectric tests that drive MainActivity as its page does: each call loads a localpreferences
 * URL and waits, through AppStart.reply, for the callback script the plugin runs. They cover the
 * launcher setup, the three preference stores, files, the dataStoreEnabled switch, the storage
 * permission request and PluginUtils callbacks; static state a test changes is restored in
 * finally.
 */
package q0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import plugin.PluginUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Each test starts from a newly built Activity; AppStart.open registers the
        // AndroidKeyStore provider first.
        activity = AppStart.open();
    }

    /** Loads the localpreferences URL with the callback "cb" and returns the reply, or null. */
    private String call(String pathAndQuery) throws InterruptedException {
        return AppStart.load(activity, "median://localpreferences/" + pathAndQuery + "&callback=cb");
    }

    private static String status(String status) {
        // Expected reply that holds only a status, e.g. cb({"status":"success"}); for "success".
        return "cb({\"status\":\"" + status + "\"});";
    }

    private static String data(String data) {
        // Expected reply to a successful get; the comparison is on text, so it also fixes the key
        // order, data before status.
        return "cb({\"data\":\"" + data + "\",\"status\":\"success\"});";
    }

    private WebView page() {
        return (WebView) activity.getWebView();
    }

    @Test
    public void launcherStartsTheActivityHostingThePage() throws InterruptedException {
        Context context = activity.getApplicationContext();
        assertEquals(MainActivity.class.getName(), context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
        assertSame(page(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        WebViewClient client = shadowOf(page()).getWebViewClient();
        // The WebViewClient also passes navigations to the plugin, and a gonative URL is answered
        // like a median one.
        assertEquals(status("preference-not-found"), AppStart.reply(activity, () -> client.shouldOverrideUrlLoading(
                page(), "gonative://localpreferences/nonpersistent/get?key=a&callback=cb")));
        // An ordinary web URL is not taken, so false lets the WebView load it.
        assertFalse(client.shouldOverrideUrlLoading(page(), "https://example.com/"));
    }

    /**
     * Runs the set, get, delete and deleteAll round trip on the named store, ending with both keys
     * gone.
     */
    private void checkPreferences(String store) throws InterruptedException {
        assertEquals(status("success"), call(store + "/set?key=a&value=1"));
        assertEquals(data("1"), call(store + "/get?key=a"));
        assertEquals(status("success"), call(store + "/delete?key=a"));
        assertEquals(status("preference-not-found"), call(store + "/get?key=a"));
        call(store + "/set?key=b&value=2");
        assertEquals(status("success"), call(store + "/deleteAll?"));
        assertEquals(status("preference-not-found"), call(store + "/get?key=b"));
    }

    @Test
    public void appPreferences() throws InterruptedException {
        checkPreferences("nonpersistent");
    }

    @Test
    public void backedUpPreferencesKeepTheirOwnStoreAndTellBackupManager() throws InterruptedException {
        checkPreferences("persistent");
        // Four writes in checkPreferences reach the backup service: set a, delete a, set b and
        // deleteAll; the two gets do not count.
        assertEquals(4, shadowOf(new BackupManager(activity)).getDataChangedCount());
        call("persistent/set?key=a&value=1");
        // The persistent store is separate: a key set there is not found in nonpersistent.
        assertEquals(status("preference-not-found"), call("nonpersistent/get?key=a"));
    }

    @Test
    public void keychainStoresValuesEncrypted() throws InterruptedException {
        assertEquals(status("success"), call("keychain/set?key=a&value=secret"));
        String stored = activity.getSharedPreferences("user_preferences_keychain", Context.MODE_PRIVATE)
                .getString("a", "");
        // The stored form holds a dot and not the plain value.
        assertTrue(stored, stored.contains("."));
        assertFalse(stored, stored.contains("secret"));
        assertEquals(data("secret"), call("keychain/get?key=a"));
        assertEquals(status("success"), call("keychain/delete?key=a"));
        assertEquals(status("preference-not-found"), call("keychain/get?key=a"));
        call("keychain/set?key=b&value=2");
        assertEquals(status("success"), call("keychain/deleteAll?"));
        assertEquals(status("preference-not-found"), call("keychain/get?key=b"));
    }

    @Test
    public void keychainAnswersReadErrorForAValueWithoutItsIv() throws InterruptedException {
        // Writes a value lacking the dot that set produces; get must then answer read-error
        // instead of data.
        activity.getSharedPreferences("user_preferences_keychain", Context.MODE_PRIVATE)
                .edit().putString("a", "abc").commit();
        assertEquals(status("read-error"), call("keychain/get?key=a"));
    }

    @Test
    public void filesSaveReadAndDelete() throws InterruptedException {
        // The decoded name "my file.txt" is saved as my_file_txt in the files directory, so the
        // space and the dot both become underscores.
        assertEquals(status("success"), call("filesystem/save?filename=my%20file.txt&data=hello"));
        assertTrue(new File(activity.getFilesDir(), "my_file_txt").exists());
        assertEquals(data("hello"), call("filesystem/read?filename=my%20file.txt"));
        assertEquals(status("success"), call("filesystem/delete?filename=my%20file.txt"));
        assertEquals(status("file-not-found"), call("filesystem/read?filename=my%20file.txt"));
        assertEquals(status("file-not-found"), call("filesystem/delete?filename=my%20file.txt"));
        // "a%2Fb" decodes to "a/b", and that name is refused with filename-error.
        assertEquals(status("filename-error"), call("filesystem/save?filename=a%2Fb&data=x"));
    }

    @Test
    public void dataStoreSwitchAndOtherUrls() throws InterruptedException {
        // AppConfig's instance is static and outlives this test, so the flag is set back to true
        // in finally.
        AppConfig.getInstance(activity).dataStoreEnabled = false;
        try {
            // With the store switched off, the URL gets no reply within two seconds and is not
            // loaded as a page either.
            assertNull(call("nonpersistent/set?key=a&value=1"));
            assertNull(shadowOf(page()).getLastLoadedUrl());
        } finally {
            AppConfig.getInstance(activity).dataStoreEnabled = true;
        }
        assertEquals(status("preference-not-found"), call("nonpersistent/get?key=a"));
        // The same path under https is not taken by the plugin and loads as an ordinary page.
        page().loadUrl("https://localpreferences/nonpersistent/get?key=a");
        assertEquals("https://localpreferences/nonpersistent/get?key=a", shadowOf(page()).getLastLoadedUrl());
    }

    /** The user's answer, as the system hands it back to the Activity that asked. */
    private void answer(String[] permissions, int result) {
        // Builds the result Intent that Activity decodes for a permission request; the
        // "@android:requestPermissions:" who string routes it to onRequestPermissionsResult, and
        // code 199 sends it on to CallbackHelper.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 199,
                Activity.RESULT_OK, answer);
    }

    @Test
    public void storagePermissionOnOldApis() throws InterruptedException {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 28, where the plugin asks for WRITE_EXTERNAL_STORAGE before
        // saving; the old value is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // No reply yet: the save waits for the permission answer.
            assertNull(call("filesystem/save?filename=f&data=x"));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(199, request.requestCode);
            assertArrayEquals(storage, request.requestedPermissions);
            assertEquals(status("permission-denied"),
                    AppStart.reply(activity, () -> answer(storage, PackageManager.PERMISSION_DENIED)));

            assertNull(call("filesystem/save?filename=f&data=x"));
            // The permission is granted on the application as well as in the answer before the
            // retried save completes with success.
            shadowOf(activity.getApplication()).grantPermissions(storage);
            assertEquals(status("success"),
                    AppStart.reply(activity, () -> answer(storage, PackageManager.PERMISSION_GRANTED)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pluginUtilsCallbacksRunInThePage() throws Exception {
        // Each PluginUtils call must run its script in the page at once, since the asserts read
        // the last script without idling the looper.
        PluginUtils.sendCallback(activity, "done", new JSONObject().put("n", 1));
        assertEquals("done({\"n\":1});", shadowOf(page()).getLastEvaluatedJavascript());
        PluginUtils.sendSuccessCallback(activity, "ok");
        assertEquals("ok({\"success\":true});", shadowOf(page()).getLastEvaluatedJavascript());
        PluginUtils.sendErrorCallback(activity, "failed", "boom");
        assertEquals("failed({\"success\":false,\"error\":\"boom\"});", shadowOf(page()).getLastEvaluatedJavascript());
        // An empty callback name runs nothing, so the last script is still the error callback.
        PluginUtils.sendSuccessCallback(activity, "");
        assertEquals("failed({\"success\":false,\"error\":\"boom\"});", shadowOf(page()).getLastEvaluatedJavascript());
    }
}
