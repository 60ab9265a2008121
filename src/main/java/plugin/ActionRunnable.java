/*
 * Pairs a PluginHandler with the Activity it acts on, held in public final fields, and implements
 * p1_2.
 */
package plugin;

import android.app.Activity;

import com.onesignal.p1_2;

public final class ActionRunnable implements p1_2 {
    public final PluginHandler handler;
    public final Activity activity;

    public ActionRunnable(PluginHandler handler, Activity activity) {
        this.handler = handler;
        this.activity = activity;
    }
}
