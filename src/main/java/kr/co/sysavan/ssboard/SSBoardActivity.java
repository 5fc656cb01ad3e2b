/*
 * Screen that reads a JSON string from the "config" intent extra into a BoardConfig. It hands that
 * config to the SSBoardWebView in its layout, with a listener that finishes the activity when the
 * board asks to close.
 */
package kr.co.sysavan.ssboard;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class SSBoardActivity extends Activity {
    SSBoardWebView webView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssboard_activity);
        BoardConfig config=new BoardConfig();
        try {
            config.load(new JSONObject(getIntent().getStringExtra("config")));
        } catch (Exception e) {
            Log.e("ssboard","",e);
        }
        webView = (SSBoardWebView) findViewById(R.id.ssboard_view);
        webView.setup(config, new SSBoardWebView.OnCloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
    }
}
