package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * The coupon screen's settings, read from the "config" extra: "url", "overview",
 * "overwriteuseragent". Values are kept as strings. A host may set the callbacks.
 */
public class CouponConfig {
	private HashMap<String, String> values = new HashMap<String, String>();
	/**
	 * Left null, the view handles the result on its own.
	 */
	public CouponCallback couponCallback = null;
	public CheckCallback checkCallback = null;

	public void load(JSONObject json) throws JSONException {
		Iterator<String> keys = json.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			values.put(key, json.getString(key));
		}
	}

	public Object get(String key) {
		return values.get(key);
	}

	/**
	 * The app and device parameters, "k=v&k=v" without a leading "?".
	 */
	public String getQueryString(Context ctx) {
		// The version parameter is sent empty when versionName cannot be read.
		String version = "";
		try {
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			version = "";
		}
		// Example: "language=en&package=…&version=1.2&os=13"; the caller adds "?" or "&".
		return "language=" + Uri.encode(Locale.getDefault().getLanguage())
				+ "&package=" + Uri.encode(ctx.getPackageName())
				+ "&version=" + Uri.encode(version)
				+ "&os=" + Uri.encode(Build.VERSION.RELEASE);
	}
}
