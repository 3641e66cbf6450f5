package ru.almelor.and.app.flashoncallplus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import androidx.core.content.ContextCompat;

/**
 * Checks whether the app holds the permissions it asks the user for. Below API 23 every
 * permission is granted at install, so each check is true there.
 */
public class PermissionsApp {

    private Context context;

    public PermissionsApp(Context context) {
        this.context = context;
    }

    // drawing over other apps (the stop-flash button)
    public boolean isEnabledDrawPermission() {
        // Drawing over other apps became a separate permission in API 23; below that the manifest
        // entry is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    public boolean isEnabledPermissionCamera() {
        return isGranted(Manifest.permission.CAMERA);
    }

    // incoming calls
    public boolean isEnabledPermissionReadPhoneState() {
        return isGranted(Manifest.permission.READ_PHONE_STATE);
    }

    // outgoing calls
    public boolean isEnabledPermissionCall() {
        return isGranted(Manifest.permission.PROCESS_OUTGOING_CALLS);
    }

    public boolean isEnabledPermissionSms() {
        return isGranted(Manifest.permission.RECEIVE_SMS);
    }

    public boolean isEnabledMicPermission() {
        return isGranted(Manifest.permission.RECORD_AUDIO);
    }

    // the permissions of the warning screen: the camera, and calls or SMS
    public boolean isEnabledWarningPermission() {
        // Without the camera this is always false, whatever the call and SMS permissions are.
        return isEnabledPermissionCamera() && (isEnabledPermissionCall() || isEnabledPermissionSms());
    }

    private boolean isGranted(String permission) {
        // ContextCompat works on every API level; below 23 it reports a permission declared in the
        // manifest as granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
