/*
 * Answers which heartbeat is due for a named SDK by asking a HeartbeatStorage whether an SDK-level
 * and a global heartbeat should be sent at one shared timestamp. It then folds the two answers
 * into a single HeartbeatType. The HeartbeatStorage is built on first use. getComponent registers
 * the class with the Firebase components framework, which supplies the Context and the set of
 * HeartbeatConsumer instances through create.
 */
package heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.firebase.inject.Provider;

public class HeartbeatInfoImpl implements HeartbeatInfo {
    private final Executor executor;
    private static final ThreadFactory threadFactory = r -> newThread(r);
    private Provider<HeartbeatStorage> store;
    private final Set<HeartbeatConsumer> sdks;

    private static Thread newThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }
    private HeartbeatInfoImpl(Context context, Set<HeartbeatConsumer> set) {
        // The Lazy wrapper defers HeartbeatStorage.getInstance until the first store.get(). The
        // pool has no core threads, at most one worker and an unbounded queue, so tasks run one at
        // a time and the worker thread ends after 30 idle seconds.
        this(new Lazy<>(() -> createStore(context)), set,
                new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(), threadFactory));
    }

    public static Component<HeartbeatInfo> getComponent() {
        return Component.builder(HeartbeatInfo.class).add(Dependency.required(Context.class)).add(Dependency.setOf(HeartbeatConsumer.class)).factory(container -> create(container)).build();
    }

    private static HeartbeatInfo create(ComponentContainer container) {
        return new HeartbeatInfoImpl(container.get(Context.class), container.setOf(HeartbeatConsumer.class));
    }

    private static HeartbeatStorage createStore(Context context) {
        return HeartbeatStorage.getInstance(context);
    }

    @Override
    public HeartbeatInfo.HeartbeatType getHeartbeatInfo(String sdkName) {
        // Both storage queries use this one timestamp, so they judge the same instant.
        long now = System.currentTimeMillis();
        boolean sdkHeartbeat = this.store.get().shouldSendSdkHeartbeat(sdkName, now);

        boolean globalHeartbeat = this.store.get().shouldSendGlobalHeartbeat(now);
        HeartbeatType type = HeartbeatType.NONE;
        // When both are due the result is COMBINED, whose code 3 is SDK's 1 plus GLOBAL's 2; when
        // neither is due it stays NONE.
        if (sdkHeartbeat && globalHeartbeat) {
            type = HeartbeatType.COMBINED;
        } else if (globalHeartbeat) {
            type = HeartbeatType.GLOBAL;
        } else if (sdkHeartbeat) {
            type = HeartbeatType.SDK;
        }

        return type;
    }

    HeartbeatInfoImpl(Provider<HeartbeatStorage> store, Set<HeartbeatConsumer> sdks, Executor executor) {
        super();
        this.store = store;
        this.sdks = sdks;
        this.executor = executor;
    }
}
