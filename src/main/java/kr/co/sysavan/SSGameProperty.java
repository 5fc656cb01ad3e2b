package kr.co.sysavan;

import android.app.Application;

/** Persistent key/value store of the native game; in encrypt mode values are stored encrypted. */
public final class SSGameProperty {
    private static Application application;
    private static boolean encryptMode;

    private SSGameProperty() {
    }

    public static void setApplication(Application application) {
        SSGameProperty.application = application;
    }

    public static void setEncryptMode(boolean encryptMode) {
        SSGameProperty.encryptMode = encryptMode;
    }
}
