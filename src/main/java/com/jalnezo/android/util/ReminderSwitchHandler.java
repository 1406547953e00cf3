/*
 * Drives a reminder on/off Switch through confirmation dialogs. When the click listener runs, the
 * switch has already toggled. Turning it off opens a delete confirmation; turning it on opens a
 * reminder message built from the photo's risk level. Confirming the delete logs the event and
 * opens the appointment booking dialog. Declining it shows the turn-on dialog instead. Only the
 * turn-on confirmation writes the checked state.
 */
package com.jalnezo.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Switch;

import com.jalnezo.android.R;
import com.jalnezo.android.activity.details.AppointmentBookingDialog;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ReminderSwitchHandler {
    private final Activity ctx;
    /**
     * Must be assigned before a click can reach showTurnOnDialog, which reads its risk level.
     */
    public PhotoMedicalRecord photo;
    private final FirebaseAnalytics firebaseAnalytics;

    public ReminderSwitchHandler(Activity ctx) {
        this.ctx = ctx;
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    public View.OnClickListener reminderSwitchOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View w) {
                // The listener assumes it is attached to a Switch; any other view fails this cast.
                Switch s = (Switch) w;

                // isChecked already reflects the new state, so unchecked here means the user just
                // switched the reminder off.
                if (!s.isChecked()) {
                    showTurnOffDialog(s);
                } else {
                    showTurnOnDialog(s);
                }
            }
        };
    }

    void showTurnOnDialog(Switch btn) {
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.reminder_set_title)
                .setMessage(ctx.getString(R.string.reminder_set_message,
                        ctx.getString(R.string.app_name),
                        PredictionUtil.getPredictionRiskLevel(ctx, photo.getRiskLevel()),
                        PredictionUtil.getReassessTime(ctx, photo.getRiskLevel())))
                .setPositiveButton(R.string.reminder_set_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Sets the switch to checked, which also covers the case where this dialog
                        // was reached from the delete dialog's "no" path.
                        btn.setChecked(true);
                        firebaseAnalytics.logEvent("reminder_turned_on", null);
                    }
                })
                .show();
    }

    void showTurnOffDialog(Switch btn) {
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.delete_reminder_title)
                .setMessage(R.string.delete_reminder_message)
                .setPositiveButton(R.string.delete_reminder_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                firebaseAnalytics.logEvent("reminder_turned_off", null);
                                new AppointmentBookingDialog(ctx).showDialog();
                            }
                        }
                )
                .setNegativeButton(R.string.delete_reminder_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Choosing not to delete leads back to the turn-on confirmation
                                // for the same switch.
                                showTurnOnDialog(btn);
                            }
                        }
                ).show();
    }

}
