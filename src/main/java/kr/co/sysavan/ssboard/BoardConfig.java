package kr.co.sysavan.ssboard;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * The board's settings, read from the "config" extra: "url", "overview", "overwriteuseragent".
 * Values are kept as strings, so "overview":true and "overview":"true" read the same.
 */
public class BoardConfig {
    /**
     * Every value is held as a string, whatever its JSON type.
     */
    private HashMap<String, String> values = new HashMap<String, String>();
    BoardOptions options = new BoardOptions();

    public void load(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns non-string values into text, so true and "true" store the same
            // value.
            values.put(key, json.getString(key));
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * The "url" value with the app and device parameters appended ("?" or "&" as the URL needs).
     */
    public String getUrl(Context context) {
        String url = (String) get("url");
        String version = "";
        try {
            // When versionName cannot be read, the version parameter is sent empty.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "";
        }
        // Each value is URL-encoded, so spaces or symbols cannot break the query.
        String query = "language=" + Uri.encode(Locale.getDefault().getLanguage())
                + "&package=" + Uri.encode(context.getPackageName())
                + "&version=" + Uri.encode(version)
                + "&os=" + Uri.encode(Build.VERSION.RELEASE);
        // Example: "board?id=3" becomes "board?id=3&language=en&…", and "board" becomes
        // "board?language=en&…".
        return url + ((url != null && url.contains("?")) ? "&" : "?") + query;
    }
}
