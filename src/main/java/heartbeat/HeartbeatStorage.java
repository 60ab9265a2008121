package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Remembers when each heartbeat was last sent, in the app's SharedPreferences, so that each is
 * sent at most once a day across starts.
 */
public class HeartbeatStorage {
    /**
     * HeartbeatInfoImplTest writes this key directly to backdate the global heartbeat.
     */
    private static final String GLOBAL = "global";
    private static HeartbeatStorage instance;
    private final SharedPreferences preferences;

    private HeartbeatStorage(Context context) {
        // HeartbeatInfoImplTest opens this file by the same name, so both must change together.
        preferences = context.getSharedPreferences("heartbeat_storage", Context.MODE_PRIVATE);
    }

    public static synchronized HeartbeatStorage getInstance(Context context) {
        if (instance == null) {
            instance = new HeartbeatStorage(context);
        }
        return instance;
    }

    boolean shouldSendSdkHeartbeat(String sdkName, long now) {
        // The prefix keeps SDK keys apart from GLOBAL, so an SDK named "global" gets "sdk_global".
        return isDue("sdk_" + sdkName, now);
    }

    boolean shouldSendGlobalHeartbeat(long now) {
        return isDue(GLOBAL, now);
    }

    /** True, recording now, when the heartbeat was never sent or last sent a day or more ago. */
    private synchronized boolean isDue(String key, long now) {
        // A send exactly one day ago is due again. A stored time later than now gives a negative
        // gap, so it stays not due.
        if (preferences.contains(key) && now - preferences.getLong(key, 0) < TimeUnit.DAYS.toMillis(1)) {
            return false;
        }
        // apply() updates the in-memory values at once and writes to disk later, so the next check
        // already sees the new time.
        preferences.edit().putLong(key, now).apply();
        return true;
    }
}
