package plugin;

// Android resource id
public abstract class ResourceIdsB {
    /**
     * Set in a static block, so this is not a compile-time constant.
     */
    public static final int firstId;

    static {
        firstId = 2131492894;
    }
}
