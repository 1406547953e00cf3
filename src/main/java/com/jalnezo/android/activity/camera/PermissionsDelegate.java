/*
 * Checks, requests and reads back the camera runtime permission for one activity, using a fixed
 * request code so resultGranted can tell its own answer from other requests.
 */
package com.jalnezo.android.activity.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

class PermissionsDelegate {

    private final static int REQUEST_CODE = 10;

    private final Activity activity;

    PermissionsDelegate(Activity activity) {
        this.activity = activity;
    }

    boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    void requestCameraPermission() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA},
                REQUEST_CODE);
    }

    /**
     * Only the first entry is checked, matching the single CAMERA permission requested; an empty
     * result, as from an interrupted request, counts as denied.
     */
    boolean resultGranted(int requestCode,
                          @NonNull String[] permissions,
                          @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        if (grantResults.length < 1) {
            return false;
        }
        if (!permissions[0].equals(Manifest.permission.CAMERA)) {
            return false;
        }

        return grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

}
