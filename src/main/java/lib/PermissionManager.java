/*
 * Checks and requests runtime permissions for one Activity and shows a Toast about a missing one.
 * Each check method records its own error string in errorText, so errorNotPermission reports
 * whichever check ran last. Before any check runs, it uses the generic errorPermission text. The
 * ask methods request only when their check fails, and the Activity receives the outcome in
 * onRequestPermissionsResult with the request code.
 */
package lib;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.beldelix.bbs.R;

public class PermissionManager {
    Activity activity;
    /**
     * The camera and storage requests both use this code, so a result handler cannot tell them
     * apart by code alone.
     */
    public static final int PERMISSION_STORAGE = 2;
    public static final int PERMISSION_READ_CONTACTS = 22;
    int errorText;

    public PermissionManager(Activity activity) {
        this.activity = activity;
        this.errorText = R.string.errorPermission;

    }

    public boolean checkWriteExternal() {
        boolean permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        errorText = R.string.errorWriteExternal;
        return permission;
    }

    public boolean checkCamera() {
        boolean permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        errorText = R.string.errorCamera;
        return permission;
    }
    public boolean checkContacts() {
        boolean permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        errorText = R.string.errorContacts;
        return permission;
    }

    /**
     * Storage is requested along with the camera, but only the camera check decides whether the
     * request is made.
     */
    public void askForCamera() {
        if (!checkCamera()) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            }, PERMISSION_STORAGE);
        }
    }

    public void askForContacts() {
        if (!checkContacts()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_READ_CONTACTS);
        }
    }

    public void askForStorage() {
        if (!checkWriteExternal()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
        }
    }

    /**
     * Call this after a check has failed so the message names that permission.
     */
    public void errorNotPermission() {
        Toast.makeText(activity, this.errorText, Toast.LENGTH_LONG).show();
    }
}
