package plugin;

// Android resource ids
public abstract class ResourceIdsA {
    public static final int secondId = 2131296697;
    public static final int firstId = 2131296620;
}
