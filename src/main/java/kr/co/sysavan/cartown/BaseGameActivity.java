/*
 * Base Cocos2d-x activity that connects the native game to Android services. initSdks gives each
 * bridge the activity or application, plus one shared queue that posts work onto the GL thread. It
 * also registers this activity as the listener for messages from the native side. Those messages
 * arrive in onMessageFromClient, which shows a toast or runs the permission check and answers
 * through HostClientProxy. Lifecycle callbacks, activity results and deep-link intents are passed
 * on to the movie, camera and membership bridges or to the client.
 */
package kr.co.sysavan.cartown;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import kr.co.sysavan.SSGameAppLaunch;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGameMediaPlayer;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameProperty;
import kr.co.sysavan.SSGamePush;
import kr.co.sysavan.SSGameUtils;
import kr.co.sysavan.anicommon.CameraProxy;
import kr.co.sysavan.anicommon.HostClientProxy;
import kr.co.sysavan.anicommon.KidsLockProxy;
import kr.co.sysavan.anicommon.MembershipProxy;
import kr.co.sysavan.anicommon.MoviePlayerProxy;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.PatcherLog;
import kr.co.sysavan.sspermission.PermissionDialog;
import kr.co.sysavan.sspermission.PermissionManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public abstract class BaseGameActivity extends Cocos2dxActivity implements HostClientProxy.OnMessageFromClientListener {
    public static final Companion companion = new Companion();
    /**
     * Stays null until a check_permission message finds ungranted permissions while the dialog is
     * enabled.
     */
    private PermissionDialog permissionDialog;

    private ProgressBar progressBar;

    /**
     * Adds a hidden, centered progress bar on top of the content view.
     */
    public void setupProgressBar() {
        // Looks up the standard content frame, so the content view must already be set. The
        // full-screen RelativeLayout is added last, so it sits above the game view.
        final ViewGroup contentViewGroup = getWindow().getDecorView().findViewById(android.R.id.content);
        final RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setGravity(Gravity.CENTER);
        contentViewGroup.addView(relativeLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        relativeLayout.addView(progressBar, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Static accessor for the dialog field; it returns null before the first dialog is created.
     */
    public static final PermissionDialog getPermissionDialog(BaseGameActivity activity) {
        return activity.permissionDialog;
    }

    /**
     * Hands this activity, the application and the GL-thread queue to the native bridges.
     */
    public final void initSdks(SSGameIAP.Config iapConfig) {
        final Activity activity = this;
        final Application app = getApplication();

        // A single queue instance is shared by every bridge below. Callbacks from any of them are
        // posted to the Cocos2d-x GL thread through runOnGLThread instead of running on the
        // caller's thread.
        CommonGLQueueMessage glQueue = new CommonGLQueueMessage() {
            @Override
            public void run(Runnable runnable) {
                runOnGLThread(runnable);
            }
        };

        HostClientProxy.INSTANCE.setQueueMessage(glQueue);
        // Registers this activity so that messages from the native client reach
        // onMessageFromClient.
        HostClientProxy.INSTANCE.setListener(this);

        MoviePlayerProxy.setPlaceHolder(mSurfaceViewPlaceHolder);
        MoviePlayerProxy.setQueueMessage(glQueue);

        CameraProxy.setPlaceHolder(mSurfaceViewPlaceHolder);
        CameraProxy.setQueueMessage(glQueue);


        SSGameAppLaunch.setApplication(app);
        SSGameAppLaunch.setQueueMessage(glQueue);

        SSGameContentProxy.setApplication(app);
        SSGameContentProxy.setQueueMessage(glQueue);

        SSGameIAP.setApplication(app);
        SSGameIAP.setActivity(activity);
        SSGameIAP.setQueueMessage(glQueue);

        // The application, activity and queue are set before the IAP initializer is called with
        // the supplied config.
        SSGameIAP.initializeSSGameIAP(iapConfig);

        SSGameIServiceAPI.setActivity(activity);
        SSGameIServiceAPI.setQueueMessage(glQueue);


        SSGameLocalPush.setApplication(app);

        // This is the same content frame that setupProgressBar uses; the media player receives it
        // as its layout parent.
        final View contentViewGroup = getWindow().getDecorView().findViewById(android.R.id.content);
        SSGameMediaPlayer.setActivity(activity);
        SSGameMediaPlayer.setLayoutParent(contentViewGroup);
        SSGameMediaPlayer.setQueueMessage(glQueue);

        SSGameMsgBox.setActivity(activity);
        SSGameMsgBox.setQueueMessage(glQueue);

        SSGamePatcher.setActivity(activity);
        SSGamePatcher.setApplication(app);
        SSGamePatcher.setQueueMessage(glQueue);


        SSGameProperty.setApplication(app);
        SSGameProperty.setEncryptMode(true);

        SSGamePush.setApplication(app);
        // The badge count is reset to zero on every initSdks call.
        SSGamePush.setBadgeCnt(0);

        SSGameUtils.setApplication(app);
        SSGameUtils.setActivity(activity);


        KidsLockProxy.INSTANCE.setActivity(activity);
        KidsLockProxy.INSTANCE.setQueueMessage(glQueue);

        MembershipProxy.INSTANCE.setActivity(activity);
        MembershipProxy.INSTANCE.setApplication(app);
        MembershipProxy.INSTANCE.setQueueMessage(glQueue);
    }

    /**
     * Does nothing until setupProgressBar has created the bar. GONE, unlike INVISIBLE, also gives
     * up the bar's layout space.
     */
    public void setProgressVisible(boolean visible) {
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected DesignedOrientation getDesignedOrientation() {
        return DesignedOrientation.Landscape;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are forwarded to the membership bridge after the base handling, whatever the
        // request code.
        MembershipProxy.INSTANCE.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMessageFromClient(String key, String value) {

        // Keys are matched without regard to case. Keys not listed here are ignored, which leaves
        // them for subclasses that call super first.
        if ("toast".equalsIgnoreCase(key)) {
            Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
        } else if ("check_permission".equalsIgnoreCase(key)) {
            // The manager is given this activity again before each check.
            PermissionManager.getInstance().setActivity(this);
            PermissionManager.getInstance().checkPermissions();

            // The dialog is shown only when dialogs are enabled and some permission is still
            // ungranted. Otherwise the client gets SUCCESS_ALL at once.
            if(PermissionManager.getInstance().isDialogEnabled() && PermissionManager.getInstance().hasUngrantedPermissions()) {
                permissionDialog = new PermissionDialog(this,  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A click disables further dialogs, closes this one and then reports
                        // SUCCESS_ALL. Because the dialog is not cancelable, the back key cannot
                        // close it without this reply.
                        PermissionManager.getInstance().setDialogEnabled(false);
                        getPermissionDialog(BaseGameActivity.this).dismiss();
                        HostClientProxy.sendMessageToClient("check_permission", "SUCCESS_ALL");
                    }
                });
                BaseGameActivity.getPermissionDialog(this).setCancelable(false);
                BaseGameActivity.getPermissionDialog(this).show();

            }
            else {
                HostClientProxy.sendMessageToClient("check_permission", "SUCCESS_ALL");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            // Handles deep links carrying an action query parameter. Only purchaseopen, compared
            // without regard to case, is forwarded to the client; an intent with no data or no
            // parameter is ignored.
            if (intent.getData() != null && intent.getData().getQueryParameter("action") != null) {
                String action = intent.getData().getQueryParameter("action");
                if ("purchaseopen".equalsIgnoreCase(action)) {
                    HostClientProxy.sendMessageToClient("action", "purchaseopen");
                }
            }
        } catch (Exception e) {
            // Any failure while reading the URI is logged and swallowed, so the activity keeps
            // running.
            PatcherLog.logError("GameActivityAction", "", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The movie and camera bridges are paused after the base class has paused.
        MoviePlayerProxy.relayOnPause();
        CameraProxy.relayOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MoviePlayerProxy.relayOnResume();
        CameraProxy.relayOnResume();
    }

    static {
        // Loads the native game library when the class is initialized, before any instance exists
        // or any native call is made.
        System.loadLibrary("cocos2dcpp");
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
