/*
 * Forwards analytics events and screen views to Firebase Analytics through one shared instance.
 * Callers get it from Companion.getInstance(), hand it a FirebaseAnalytics with initialized(),
 * then call sendEvent() with a JSON string or sendScreen(). sendEvent parses the string, uses its
 * "event" value as the event name and copies an optional "type" value into the bundle. Until
 * initialized() has been called, both senders drop their data without error.
 */
package kr.co.sysavan.anicommon;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public final class Analytics {
    /**
     * Singleton slot, filled lazily by Companion.getInstance().
     */
    public static Analytics mAnalytics;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * 문자열을 json 형식으로 변환하여 리턴합니다.
     */
    private JSONObject convertStringToJson(final String jsonString) {
        // Blank or malformed input yields an empty object, so callers never get null back.
        JSONObject jsonObject = new JSONObject();
        try {
            if (jsonString.length() > 0) {
                jsonObject = new JSONObject(jsonString);
            }
        } catch (JSONException e) {
            // none
        }
        return jsonObject;
    }

    /**
     * Firebase bundle을 생성합니다. (json)
     */
    public Bundle createBundle(final JSONObject jsonObject) {
        // Used when the JSON has no "type" key.
        String type = "custom_type";

        // 필요한 key 추출
        try {
            if (jsonObject.has("type")) {
                type = jsonObject.getString("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        return bundle;
    }

    /**
     * Firebase event 명칭을 추출하는 함수입니다. key:event -> value(required)
     */
    public String createEvent(final JSONObject jsonObject) {
        String event = "";
        try {
            // Returns "" when the "event" key is missing.
            event = jsonObject.getString("event");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * 사용할 Firebase analytics instance를 지정합니다.
     */
    public void initialized(final FirebaseAnalytics firebaseAnalytics) {
        mFirebaseAnalytics = firebaseAnalytics;
    }


    /**
     * Firebase에 이벤트를 전송하는 함수입니다.
     */
    public void sendEvent(final String jsonString) {
        // 최종적으로 Firebase로 전송할 bundle 객체
        Bundle bundle = new Bundle();
        // Kept if "event" is missing; the "type" lookup is then skipped too, so the event goes out
        // with an empty bundle.
        String event = "custom_event";
        final JSONObject json = convertStringToJson(jsonString);
        try {
            event = json.getString("event");
            if (json.has("type")) {
                bundle.putString("type", json.getString("type"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without initialized() the event is built and then discarded.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(event, bundle);
        }
    }


    /**
     * Firebase에 화면 기록을 전송하는 함수입니다.
     */
    public void sendScreen(final Activity activity, final String screenName, final String className) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.setCurrentScreen(activity, screenName, className);
        }
    }

    public static final Companion Companion = new Companion();


    public static final class Companion {
        private Companion() {
        }

        /**
         * Creates the instance on first call and hands back the same one afterwards.
         */
        public final Analytics getInstance() {
            if (mAnalytics == null) {
                Companion.setMAnalytics(new Analytics());
            }
            return Companion.getMAnalytics();
        }


        public final Analytics getMAnalytics() {
            return mAnalytics;
        }

        public final void setMAnalytics(final Analytics analytics) {
            mAnalytics = analytics;
        }
    }

}
