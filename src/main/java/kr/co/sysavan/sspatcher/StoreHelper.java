package kr.co.sysavan.sspatcher;

/** The store an app build is published to, read from the suffix of its CMS id. */
public final class StoreHelper {

    public enum StoreType {
        GOOGLE("googlemarket");

        private final String storeName;

        StoreType(String storeName) {
            this.storeName = storeName;
        }
    }

    private StoreHelper() {
    }

    /** The store whose name ends the CMS id (e.g. "..._googlemarket"), or null for none. */
    public static StoreType fromCmsId(String cmsId) {
        for (StoreType store : StoreType.values()) {
            if (cmsId.endsWith("_" + store.storeName)) {
                return store;
            }
        }
        return null;
    }

    /** The name the native side reads as "publishstore"; empty for no store. */
    public static String getStoreName(StoreType store) {
        // Null maps to an empty string rather than the text "null".
        return store == null ? "" : store.storeName;
    }
}
