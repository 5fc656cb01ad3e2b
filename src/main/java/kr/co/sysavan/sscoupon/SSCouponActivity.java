/*
 * Hosts the coupon web view in an activity: it parses the launching intent's "config" extra as
 * JSON, passes it to the view, and finishes the activity when the view reports a close.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSCouponActivity extends Activity {
    
    SSCouponWebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.coupon_activity);
        
        CouponConfig config = new CouponConfig();
        try {
            // A missing or malformed extra throws here; the error is only logged, and the view is
            // still configured with whatever the config holds.
            config.load(new JSONObject(getIntent().getStringExtra("config")));
        } catch (Exception e) {
            Log.e("sscoupon", "", e);
        }
        
        webView = (SSCouponWebView) this.findViewById(R.id.coupon_view);
        // Only the close signal matters here; changes to back-button enabling are ignored.
        webView.configure(config, new SSCouponWebView.WebViewListener() {
            @Override
            public void onClose() {
                SSCouponActivity.this.finish();
            }
            @Override
            public void onBackEnabledChanged(boolean enabled) {}
        });
        
    }
}
