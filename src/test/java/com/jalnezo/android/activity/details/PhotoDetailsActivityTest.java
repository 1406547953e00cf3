/*
 * Checks the details screen of an assessed photo. The screen shows the prediction's text, and the
 * edit dialog opened from the menu validates the title before saving it to the database and to the
 * screen.
 */
package com.jalnezo.android.activity.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalnezo.android.AppDriver;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.dao.PhotoMedicalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoDetailsActivityTest {

    @Test
    public void titleIsValidatedAndSaved() throws Exception {
        PhotoMedicalRecord photo = new PhotoMedicalRecord();
        photo.title = "Lesion";
        photo.createdAtTimestamp = System.currentTimeMillis();
        photo.risk = "LOW";
        photo.riskPrediction = "D22";
        photo.predictionResultType = "SKIN";
        // The stored result is marked as bought through the raw purchased field rather than
        // through setPurchaseState.
        photo.purchased = 1;
        long id = JalneZoApplication.getDatabase().photoMedicalRecordDao().insert(photo);
        AppDriver driver = new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), PhotoDetailsActivity.class)
                .putExtra(PhotoDetailsActivity.KEY_PHOTO_ID, id));
        assertTrue(driver.texts().contains(driver.activity().getString(R.string.pred_d22)));

        driver.menu("menu_edit");
        // The dialog opens with the current title already in its field.
        AlertDialog dialog = (AlertDialog) AppDriver.dialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText editText = dialog.findViewById(R.id.editText);
        assertEquals("Lesion", editText.getText().toString());
        // A 256-character title is the too-long case and the empty string is the too-short case.
        // The loop checks that each disables OK and puts the matching error on the field.
        char[] tooLong = new char[256];
        java.util.Arrays.fill(tooLong, 'a');
        for (String wrong : new String[]{"", new String(tooLong)}) {
            driver.type("editText", wrong);
            assertFalse(ok.isEnabled());
            assertEquals(driver.activity().getString(wrong.isEmpty() ? R.string.too_short : R.string.too_long), editText.getError().toString());
        }
        // A valid title enables OK again. Tapping the button by its label saves the title and
        // updates the title view.
        driver.type("editText", "Left shoulder");
        assertTrue(ok.isEnabled());
        driver.tap("OK");

        assertEquals("Left shoulder", JalneZoApplication.getDatabase().photoMedicalRecordDao().get(id).title);
        assertEquals("Left shoulder", ((TextView) driver.activity().findViewById(R.id.photoTitleTextView)).getText().toString());
    }
}
