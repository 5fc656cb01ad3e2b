/*
 * STAND-IN for the cocos2d-x engine's Cocos2dxActivity (org.cocos2dx.lib), which is not in this
 * tree. It holds only the members the game shell uses: the placeholder view group behind the GL
 * view, the GL view from onCreateView(), runOnGLThread, the designed orientation, the environment
 * hook (getEnvJson, handed to the native library) and immersive / keep-screen-on.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.json.JSONObject;

public abstract class Cocos2dxActivity extends Activity {

    protected enum DesignedOrientation {
        Landscape,
        Portrait
    }

    /** Layer behind the GL view: the movie and camera views are put here. */
    protected FrameLayout mSurfaceViewPlaceHolder;
    protected Cocos2dxGLSurfaceView mGLSurfaceView;
    private boolean mImmersiveMode;

    private static native void nativeSetEnvJson(String envJson);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(getDesignedOrientation() == DesignedOrientation.Landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Unlike cocos2d-x, which loads the game's native library in onCreate, this stub loads
        // none before nativeSetEnvJson is called.
        FrameLayout frameLayout = new FrameLayout(this);
        mSurfaceViewPlaceHolder = new FrameLayout(this);
        frameLayout.addView(mSurfaceViewPlaceHolder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mGLSurfaceView = onCreateView();
        frameLayout.addView(mGLSurfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(frameLayout);

        if (mImmersiveMode) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        JSONObject envJson = getEnvJson();
        nativeSetEnvJson(envJson == null ? "{}" : envJson.toString());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    protected DesignedOrientation getDesignedOrientation() {
        return DesignedOrientation.Landscape;
    }

    protected JSONObject getEnvJson() {
        return new JSONObject();
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }

    /** Only sets a flag; onCreate applies it once the window exists. */
    protected void useImmersiveMode() {
        mImmersiveMode = true;
    }

    protected void useKeepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
