/*
 * Asks the user once whether they want UV notifications and records the answer in the app's
 * settings. showDialog checks and sets a shown flag in the private "emdee_prefs" file before
 * showing the dialog, so later calls return early even if the dialog was dismissed without an
 * answer. Declining turns the UV alert setting off in the default preferences. Accepting hands off
 * to showRequestPermissionDialog. If location permission is already granted, that method turns the
 * setting on and schedules the UV alarm; otherwise it asks the delegate to request the permission.
 */
package com.jalnezo.android.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.jalnezo.android.R;
import com.jalnezo.android.activity.reminder.ReminderReceiver;
import com.jalnezo.android.util.LocationPermissionsDelegate;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Shows alert message to customer to inquiry if location should be used for notification
 * about the UV index in user's location.
 */
public class UVInquiryDialog {

    private final Activity ctx;
    private final FirebaseAnalytics firebaseAnalytics;

    public UVInquiryDialog(Activity ctx) {
        this.ctx = ctx;
        firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    public void showDialog() {
        // Get dialog shown status. If true, exit.
        SharedPreferences sharedPreferences =
                ctx.getSharedPreferences("emdee_prefs", Activity.MODE_PRIVATE);

        // A missing flag reads as false, so the first call on a fresh install shows the dialog.
        boolean enterUvLocDialogShown = sharedPreferences.getBoolean("location_for_uv_shown", false);

        if (enterUvLocDialogShown) {
            return;
        }

        firebaseAnalytics.logEvent("uv_inq_dialog_shown", null);

        // The flag is written before the dialog appears, and apply saves it in the background.
        sharedPreferences
                .edit()
                .putBoolean("location_for_uv_shown", true)  // set dialog shown flag
                .apply();

        new AlertDialog.Builder(ctx)
                .setTitle(R.string.uv_inq_title)
                .setMessage(R.string.uv_inq_message)
                .setPositiveButton(R.string.uv_want_notification, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        firebaseAnalytics.logEvent("uv_notification_approved", null);
                        showRequestPermissionDialog();
                    }
                })
                .setNegativeButton(R.string.not_interested, new DialogInterface.OnClickListener() {
                    // Only the alert setting changes here; no alarm is created or cancelled.
                    public void onClick(DialogInterface dialog, int id) {
                        // Disable UV alerts
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                                .putBoolean(ctx.getString(R.string.uv_alert_key), false)
                                .apply();

                        firebaseAnalytics.logEvent("uv_notification_declined", null);
                    }
                })
                .show();
    }

    public void showRequestPermissionDialog() {
        LocationPermissionsDelegate locationPermissionsDelegate = new LocationPermissionsDelegate(ctx);
        // In the request branch the UV alert setting is left as it was.
        if (locationPermissionsDelegate.hasLocationPermission()) {
            // Enable UV alerts
            PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                    .putBoolean(ctx.getString(R.string.uv_alert_key), true)
                    .apply();
            // Recreate the alarm, using the new preferences
            ReminderReceiver.createUvAlarm(ctx);
        } else {
            // We need to ask for permissions
            locationPermissionsDelegate.requestLocationPermission();
        }

    }

}
