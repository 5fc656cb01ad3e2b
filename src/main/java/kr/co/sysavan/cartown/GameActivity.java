/*
 * Concrete game activity that runs the startup sequence, handles app-specific client messages on
 * top of the base set, and supplies the environment JSON. Each native message first passes through
 * the base handler. This class then opens the notice or survey screens, or forwards screen and
 * event names to analytics.
 */
package kr.co.sysavan.cartown;

import android.content.Intent;
import android.os.Bundle;

import kr.co.sysavan.anicommon.AboutActivity;
import kr.co.sysavan.anicommon.Analytics;
import kr.co.sysavan.anicommon.WebViewActivity;
import kr.co.sysavan.sspatcher.StoreHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameActivity extends BaseGameActivity {

    private void trackScreen(String screenName){
        Analytics.Companion.getInstance().sendScreen(this, screenName, screenName);
    }

    private void trackEvent(String eventJson) {
        Analytics.Companion.getInstance().sendEvent(eventJson);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Immersive mode is requested before the base onCreate runs. The SDK bridges and the
        // progress overlay are set up after it, because both look up the window's content frame.
        useImmersiveMode();

        super.onCreate(savedInstanceState);

        useKeepScreenOn();
        initSdks(AppConfig.IAP_CONFIG);
        setupProgressBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onMessageFromClient(String key, String value) {
        // The base keys (toast and check_permission) are handled first. None of the keys below
        // overlap with them, so each message is acted on at most once.
        super.onMessageFromClient(key, value);

        if ("about_parent".equalsIgnoreCase(key)) {
            Intent intent = new Intent(this, AboutActivity.class);
            intent.putExtra("url", "http://fs.studio.example/notices/studio.example_cartown_android_googlemarket");
            startActivity(intent);
        } else if ("survey.after.buy".equalsIgnoreCase(key)) {
            Intent intent = new Intent(this, WebViewActivity.class);
            // The client supplies the page address as the message value.
            intent.putExtra("url", value);
            startActivity(intent);
        } else if ("send_screen".equalsIgnoreCase(key)) {
            // Null values are dropped instead of being sent to analytics.
            if (value != null) {
                trackScreen(value);
            }
        } else if ("send_event".equalsIgnoreCase(key)) {
            if (value != null) {
                trackEvent(value);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected JSONObject getEnvJson() {
        // A new object is built on every call.
        JSONObject envJson = new JSONObject();

        try {
            envJson.put("cmsid", "studio.example_cartown_android_googlemarket");
            envJson.put("marketid", "com.example.cartown_android_googlemarket");
            // The store name is derived from the same CMS id that is written above.
            envJson.put("publishstore", StoreHelper.getStoreName(StoreHelper.fromCmsId("studio.example_cartown_android_googlemarket")));
        } catch (JSONException e) {
            // A JSONException is only printed, so the caller may get a partly filled object.
            e.printStackTrace();
        }

        return envJson;
    }
}
