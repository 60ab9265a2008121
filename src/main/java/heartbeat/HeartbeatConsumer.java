package heartbeat;

/** Registered by the components that take heartbeats; HeartbeatInfoImpl collects them. */
public interface HeartbeatConsumer {
}
