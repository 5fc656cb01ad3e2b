/*
 * Application entry point that turns on MultiDex as soon as the base context is attached. It then
 * initializes AppConfig in onCreate, before any activity can read AppConfig.IAP_CONFIG.
 */
package kr.co.sysavan.cartown;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public final class MainApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.INSTANCE.initialize(this);
    }

}
