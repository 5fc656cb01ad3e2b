package kr.co.sysavan.sspermission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests the runtime permissions the game uses (the camera, and storage for the photo album up
 * to API 28) and remembers whether the permission notice may still be shown.
 */
public final class PermissionManager {
    private static final PermissionManager INSTANCE = new PermissionManager();
    private static final String PREFS = "sspermission";
    private static final String KEY_DIALOG_ENABLED = "dialog_enabled";
    /**
     * Permission results come back to the activity's onRequestPermissionsResult with this code.
     */
    private static final int REQUEST_CODE = 7001;

    /**
     * Must be set before any other call, because every method dereferences it.
     */
    private Activity activity;

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private static String[] appPermissions() {
        // WRITE_EXTERNAL_STORAGE is asked for only up to API 28 (P). Later versions ask for the
        // camera alone.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.CAMERA};
    }

    private List<String> ungrantedPermissions() {
        List<String> ungranted = new ArrayList<>();
        for (String permission : appPermissions()) {
            // Any state other than PERMISSION_GRANTED counts as ungranted.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ungranted.add(permission);
            }
        }
        return ungranted;
    }

    /** Asks the set activity for every permission that is not granted yet. */
    public void checkPermissions() {
        List<String> ungranted = ungrantedPermissions();
        // Skipped when everything is granted, so no permission result arrives in that case.
        if (!ungranted.isEmpty()) {
            ActivityCompat.requestPermissions(activity, ungranted.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public boolean hasUngrantedPermissions() {
        return !ungrantedPermissions().isEmpty();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The notice is shown until its button turns it off; the choice is kept across runs. */
    public boolean isDialogEnabled() {
        // Defaults to true, so a fresh install shows the notice.
        return prefs().getBoolean(KEY_DIALOG_ENABLED, true);
    }

    public void setDialogEnabled(boolean enabled) {
        // apply() writes to disk in the background, but the new value is readable at once.
        prefs().edit().putBoolean(KEY_DIALOG_ENABLED, enabled).apply();
    }
}
