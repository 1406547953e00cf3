/*
 * Builds a dialog for editing a photo record's title, checks the text as it is typed and, on OK,
 * saves it to the database and runs a callback. The dialog is created once in the constructor and
 * shown later through show. The OK button is disabled while the text is empty or longer than 255
 * characters. Cancelling leaves the record unchanged.
 */
package com.jalnezo.android.activity.details;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.dao.PhotoMedicalRecord;

public class SetTitleDialog {

    private final PhotoMedicalRecord photo;
    private final Runnable titleChangedCallback;
    /**
     * These colors are captured on the first text change, before any grey is applied, so the
     * enabled look can be restored after the button has been disabled.
     */
    private ColorStateList enabledColors;
    private final AlertDialog dialog;


    public SetTitleDialog(final Context context, PhotoMedicalRecord photo, Runnable titleChangedCallback) {
        this.photo = photo;
        this.titleChangedCallback = titleChangedCallback;

        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_settitle, null);

        EditText editText = layout.findViewById(R.id.editText);
        editText.setText("");
        editText.append(photo.title);
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setTitle(R.string.edit_title_dialog_title)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Saving happens before dismiss, so the callback has run by the time the
                    // dialog closes.
                    updateTitle(editText.getText().toString());
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                })
                .create();
        // show keyboard
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // The listener is added after the current title is filled in, so validation first runs on
        // the user's first edit.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (enabledColors == null) {
                    enabledColors = positiveButton.getTextColors();
                }

                String error = null;
                // The check counts UTF-16 characters. For example, 0 characters gives too_short,
                // 255 characters passes, and 256 characters gives too_long.
                int length = s.toString().length();
                if (length == 0) {
                    error = context.getString(R.string.too_short);
                } else if (length > 255) {
                    error = context.getString(R.string.too_long);
                }

                if (error == null) {
                    positiveButton.setEnabled(true);
                    positiveButton.setTextColor(enabledColors);
                } else {
                    positiveButton.setEnabled(false);
                    positiveButton.setTextColor(0xFFE0E0E0);
                }
                // A null error clears any error indicator left from an earlier invalid state.
                editText.setError(error);
            }
        });
    }

    public void show() {
        dialog.show();
    }

    /**
     * Changes the record object it was given, writes it through the DAO, and then runs the
     * callback so the caller can refresh its display.
     */
    private void updateTitle(String newTitle) {
        photo.title = newTitle;
        JalneZoApplication.getDatabase().photoMedicalRecordDao().update(photo);
        titleChangedCallback.run();
    }
}
