/*
 * Checks, requests and interprets the coarse-location runtime permission for one activity, and
 * logs each request and outcome to Firebase Analytics. A caller first checks
 * hasLocationPermission. If needed it calls requestLocationPermission, then passes the activity's
 * permission-result arguments to resultGranted. resultGranted only logs the request code, so
 * matching it is the caller's job.
 */
package com.jalnezo.android.util;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

public class LocationPermissionsDelegate {
    private final Activity activity;

    private static final String TAG = LocationPermissionsDelegate.class.getName();
    /**
     * Default request code used by the no-argument request overload; callers compare it against
     * the code delivered to their permission-result callback.
     */
    public static final int COARSE_LOCATION_REQUEST_CODE = 11;
    /**
     * Static, so every constructor call replaces the one instance shared by all delegates.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    public LocationPermissionsDelegate(Activity activity) {
        this.activity = activity;
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public boolean hasLocationPermission() {
        boolean rv = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED;
        Log.d(TAG, "hasCoarseLocationPermission "+rv);
        return rv;
    }

    public void requestLocationPermission() {
        requestLocationPermission(COARSE_LOCATION_REQUEST_CODE);
    }

    public void requestLocationPermission(int requestCode) {
        Log.d(TAG, "requestLocationPermission");
        firebaseAnalytics.logEvent("location_permission_requested", null);

        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                requestCode
        );
    }

    public boolean resultGranted(int permissionRequestCode, String[] permissions,
                                 int[] grantResults) {
        Log.d(TAG, "resultGranted: "+permissionRequestCode+" "+ Arrays.toString(permissions)+" "+Arrays.toString(grantResults));
        // Only a single granted answer for the coarse location permission counts as granted
        if (grantResults.length != 1 || permissions.length != 1) {
            // Empty result arrays, as delivered for an interrupted request, are logged and treated
            // as a denial.
            firebaseAnalytics.logEvent("location_permission_denied", null);
            return false;
        }

        // Granted only when the one answer is PERMISSION_GRANTED and names ACCESS_COARSE_LOCATION;
        // a single granted answer for any other permission still returns false.
        boolean rv = grantResults[0] == PERMISSION_GRANTED && Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]);
        firebaseAnalytics.logEvent(rv ? "location_permission_granted" : "location_permission_denied", null);
        Log.d(TAG, "rv: "+rv);
        return rv;
    }

}
