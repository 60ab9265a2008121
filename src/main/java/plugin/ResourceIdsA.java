/*
 * Exposes two int constants, firstId and secondId, assigned once in a static initializer.
 */
package plugin;

// Android resource ids
public abstract class ResourceIdsA {
    public static final int secondId;
    public static final int firstId;

    static {
        firstId = 2131296620;
        secondId = 2131296697;
    }
}
