/*
 * Builds a component runtime holding HeartbeatInfoImpl's component and the application Context,
 * then checks which heartbeat type it reports as the once-a-day records in HeartbeatStorage are
 * written and aged.
 */
package heartbeat;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import heartbeat.HeartbeatInfo.HeartbeatType;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatInfoImplTest {
    @Test
    public void runtimeAnswersWhichHeartbeatsAreDue() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run as the executor runs component work on the calling thread.
        HeartbeatInfo info = ComponentRuntime.builder(Runnable::run)
                .addComponent(HeartbeatInfoImpl.getComponent())
                .addComponent(Component.of(context, Context.class))
                .build().get(HeartbeatInfo.class);

        assertEquals(HeartbeatType.COMBINED, info.getHeartbeatInfo("a"));
        assertEquals(HeartbeatType.NONE, info.getHeartbeatInfo("a"));
        // The name b has its own unsent SDK record, but the first call already stored the global
        // one, so only SDK is due.
        assertEquals(HeartbeatType.SDK, info.getHeartbeatInfo("b"));
        long twoDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        context.getSharedPreferences("heartbeat_storage", Context.MODE_PRIVATE)
                .edit().putLong("global", twoDaysAgo).commit();
        assertEquals(HeartbeatType.GLOBAL, info.getHeartbeatInfo("a"));
        assertEquals(2, HeartbeatType.GLOBAL.getValue());
    }
}
