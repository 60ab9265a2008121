/*
 * Declares a query for which heartbeat is due for a named SDK, each type carrying an integer code
 * from 0 to 3.
 */
package heartbeat;

public interface HeartbeatInfo {
    enum HeartbeatType {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int code;

        HeartbeatType(int code) {
            this.code = code;
        }

        public int getValue() {
            return this.code;
        }
    }

    HeartbeatType getHeartbeatInfo(String sdkName);
}
