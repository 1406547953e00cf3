/*
 * Shows a three-button appointment-booking alert over the given activity and logs the user's
 * choice as a Firebase Analytics event. onClickListener logs the button tap and then calls
 * showDialog. The positive button opens the phone dialer with a fixed number. The neutral button
 * logs a different clinic value and opens a second, information-only dialog. The negative button
 * only logs a decline.
 */
package com.jalnezo.android.activity.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.jalnezo.android.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AppointmentBookingDialog {
    private final FirebaseAnalytics firebaseAnalytics;
    private final Activity ctx;
    /**
     * The activity serves both as the dialog's context and as the source of the analytics
     * instance, so it must still be alive when the dialog is shown.
     */
    public AppointmentBookingDialog(final Activity ctx) {
        this.ctx = ctx;
        firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    /**
     * Each call returns a new listener, and every click logs the tap before the dialog appears.
     */
    public View.OnClickListener onClickListener() {
        return view -> {
            firebaseAnalytics.logEvent("book_appointment_button_clicked", null);
            showDialog();
        };
    }

    public void showDialog() {
        new AlertDialog
                .Builder(ctx)
                .setTitle("Időpontfoglalás")
                .setMessage("Foglaljon időpontot a Semmelweis Egyetem Bőrklinikájára (CÍM: 1085 Budapest, Mária utca. 41)!")
                .setNeutralButton(R.string.book_another_clinic, (dialog, which) -> {
                    // The same event name is used for both choices, and the "clinic" parameter
                    // (OTHER or SOTE) tells them apart in analytics.
                    Bundle bundle = new Bundle();
                    bundle.putString("clinic", "OTHER");
                    firebaseAnalytics.logEvent("book_appointment", bundle);
                    showNotAvailableDialog();
                })
                .setPositiveButton(R.string.book_appointment, (dialog, which) -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("clinic", "SOTE");
                    firebaseAnalytics.logEvent("book_appointment", bundle);
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call, so no call permission is needed.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse("tel:003612352180"));
                    ctx.startActivity(dialIntent);
                })
                .setNegativeButton(R.string.dont_book_appointment, (dialog, which) -> {
                    firebaseAnalytics.logEvent("book_appointment_declined", null);
                })
                .show();
    }

    /**
     * Passing a null listener to the OK button means a tap just closes the dialog.
     */
    public void showNotAvailableDialog() {
        new AlertDialog
                .Builder(ctx)
                .setTitle("Időpontfoglalás")
                .setMessage("Jelenleg csak a Semmelweis egyetem klinikájára tud időpontot foglalni (hétköznap 12-15 óra között), a jövőben más klinikán és szakrendelőben is lehetősége lesz az időpontfoglalásra.")
                .setPositiveButton(R.string.ok, null)
                .show();
    }

}
