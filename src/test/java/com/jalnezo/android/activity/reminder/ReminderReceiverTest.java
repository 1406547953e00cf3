/*
 * Follows a photo reminder from end to end. A stored photo with its reminder on is rescheduled
 * about two weeks ahead when the boot broadcast arrives. When the alarm fires, it posts a
 * notification whose title, text and subtext come from the photo. Tapping that notification opens
 * the photo's details screen and switches the reminder off.
 */
package com.jalnezo.android.activity.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.jalnezo.android.AppDriver;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.details.PhotoDetailsActivity;
import com.jalnezo.android.dao.PhotoMedicalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {

    @Test
    public void afterBootTheReminderFiresAndItsNotificationOpensThePhotoDetails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JalneZoApplication.getPreferences().saveUserAccountInfo("1001", "Ada", "ada@example.com", "token");
        // UV alerts are switched off so the boot broadcast doesn't also schedule a UV alarm that
        // could be the next alarm peeked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.uv_alert_key), false).commit();
        PhotoMedicalRecord photo = new PhotoMedicalRecord();
        photo.userId = "1001";
        photo.createdAtTimestamp = 1700000000000L;
        photo.title = "Left arm";
        photo.risk = "MODERATE";
        // The prediction code comes back in the title through R.string.pred_l82, and the MODERATE
        // risk appears in lower case.
        photo.riskPrediction = "L82";
        photo.predictionResultType = "SKIN";
        photo.purchased = 1;
        photo.reminderOn = true;
        // insert returns the generated row id; it is stored on the object so the notification's
        // target can be compared with it.
        photo.id = JalneZoApplication.getDatabase().photoMedicalRecordDao().insert(photo);

        AppDriver driver = new AppDriver();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        driver.settle(100);
        // Two weeks in milliseconds is 14 * 24 * 60 * 60 * 1000 = 1,209,600,000. The assertion
        // allows a 60,000 ms delta because the receiver took its own current time a moment before
        // this one.
        long inTwoWeeks = System.currentTimeMillis() + 14L * 24 * 60 * 60 * 1000;
        assertEquals(inTwoWeeks, shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs(), 60000);
        driver.fireAlarm();

        // The notification list can also hold a group summary, so the first notification that
        // isn't a summary is taken as the reminder.
        Notification reminder = driver.notifications().stream().filter(n -> !n.isGroupSummary()).findFirst().get();
        assertEquals("Check your moderate risk lesion again: " + app.getString(R.string.pred_l82), reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The expected text uses the default locale's short date format, so the check holds under
        // whatever locale the test runs.
        assertEquals("Photo taken on " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(photo.createdAtTimestamp)), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Left arm", reminder.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        driver.tapNotification(reminder);
        PhotoDetailsActivity details = driver.activity(PhotoDetailsActivity.class);
        // getParam reads the photo id back from the intent that the notification started.
        assertEquals(photo.id, PhotoDetailsActivity.getParam(details.getIntent()));
        // Opened from the reminder, the reminder is switched off.
        assertFalse(JalneZoApplication.getDatabase().photoMedicalRecordDao().get(photo.id).reminderOn);
    }
}
