/*
 * Reads the asset app.properties once, on the first getInstance call, and keeps the
 * dataStoreEnabled flag in one process-wide instance.
 */
package q0;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The app's settings, read once from the asset app.properties. */
public class AppConfig {
    private static AppConfig instance;
    public boolean dataStoreEnabled;

    private AppConfig(Context context) {
        Properties settings = new Properties();
        try (InputStream in = context.getAssets().open("app.properties")) {
            settings.load(in);
        } catch (IOException e) {
            Log.e("AppConfig", "Cannot read app.properties", e);
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key, or
        // an unreadable asset that leaves settings empty, turns the flag off.
        dataStoreEnabled = Boolean.parseBoolean(settings.getProperty("dataStoreEnabled"));
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }
}
