package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.StoreHelper;

/** In-app purchase for the native game; set up once with the app's Config. */
public final class SSGameIAP {
    private static Application application;
    private static Activity activity;
    private static CommonGLQueueMessage queueMessage;
    private static Config config;

    /** The app's purchase settings: its store and the prefix of its product ids. */
    public static final class Config {
        public final StoreHelper.StoreType store;
        public final String productPrefix;

        public Config(StoreHelper.StoreType store, String productPrefix) {
            this.store = store;
            this.productPrefix = productPrefix;
        }
    }

    private SSGameIAP() {
    }

    public static void setApplication(Application application) {
        SSGameIAP.application = application;
    }

    public static void setActivity(Activity activity) {
        SSGameIAP.activity = activity;
    }

    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        SSGameIAP.queueMessage = queueMessage;
    }

    public static void initializeSSGameIAP(Config config) {
        SSGameIAP.config = config;
    }
}
