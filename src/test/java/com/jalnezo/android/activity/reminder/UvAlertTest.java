/*
 * Drives the daily UV alert alarm against the backend. A high forecast posts an alert that opens
 * the UV screen with the forecast values, and a low forecast posts nothing but still sets the next
 * day's alarm. A 500 answer or an unreachable server reschedules within the hour, and a 400 answer
 * posts a no-service notice. fireAt is the shared step: it writes a location into the cache,
 * schedules and fires the alarm, then polls for a notification. The backend address is changed by
 * writing the server-address preference and then calling the client's init().
 */
package com.jalnezo.android.activity.reminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.jalnezo.android.AppDriver;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.uv.UvActivity;
import com.jalnezo.android.dao.LocationCacheEntry;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.jalnezo.android.util.UvUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UvAlertTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Fires the UV alarm at the given cached location and settles until a notification shows or the time is up. */
    private static Notification fireAt(AppDriver driver, double lat, double lon, long millis) throws Exception {
        // The cache entry is written before the alarm fires, so the forecast asked for is the one
        // for these coordinates.
        JalneZoApplication.getDatabase().locationCacheDao().update(new LocationCacheEntry(lat, lon));
        ReminderReceiver.createUvAlarm(RuntimeEnvironment.getApplication());
        driver.fireAlarm();
        long deadline = System.currentTimeMillis() + millis;
        // Polls in 50 ms steps until a notification exists or millis have passed. Callers pass
        // 20000 when a notification is expected and 3000 when none is, so the negative case costs
        // only a short wait.
        while (driver.notifications().isEmpty() && System.currentTimeMillis() < deadline) {
            driver.settle(50);
        }
        // null means nothing was posted before the deadline; otherwise the first notification in
        // the list is returned.
        return driver.notifications().isEmpty() ? null : driver.notifications().get(0);
    }

    @Test
    public void highForecastPostsTheAlertThatOpensTheUvScreenAndLowPostsNone() throws Exception {
        AppDriver driver = new AppDriver();
        Notification alert = fireAt(driver, 1.29, 103.85, 20000); // Singapore: the sun is high on every day
        assertNotNull(alert);
        // A photo reminder that fires now is posted beside the alert.
        PhotoMedicalRecord photo = new PhotoMedicalRecord();
        photo.createdAtTimestamp = System.currentTimeMillis();
        photo.risk = "HIGH";
        photo.id = JalneZoApplication.getDatabase().photoMedicalRecordDao().insert(photo);
        // This broadcast goes straight to ReminderReceiver with the photo id, with no alarm
        // involved. The alert must still be listed afterwards, so posting the reminder doesn't
        // replace it.
        app.sendBroadcast(new Intent(app, ReminderReceiver.class).putExtra(ReminderReceiver.EXTRA_PHOTO_ID, photo.id));
        driver.settle(100);
        assertTrue(driver.notifications().contains(alert));
        driver.tapNotification(alert);

        float[] shown = driver.activity(UvActivity.class).getIntent().getFloatArrayExtra(UvActivity.UV_INDEXES);
        // Fetches the same forecast directly from the backend, so the expected values need no
        // hard-coding. A delta of 0 demands exact float equality with the array the notification
        // carried.
        float[] answer = UvUtil.listToArray(JalneZoApplication.getBackendClient().getBackendInterface().getUvIndexes(1.29, 103.85).execute().body());
        assertArrayEquals(answer, shown, 0);
        // The alert text puts the risk level of the day's highest hourly value into uv_alert_text.
        String level = UvUtil.getUvRiskLevelText(app, UvUtil.getMaxUv(answer));
        assertEquals(app.getString(R.string.uv_alert_text, level), alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Clearing all notifications lets fireAt's empty-list polling show that the low forecast
        // posted nothing.
        app.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(null, fireAt(driver, 78.22, 15.65, 3000)); // Longyearbyen: below 6 on every day
        // The next day's alarm is set again.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Only the hour is reset, so this is tomorrow at 00 hours with the current minutes and
        // seconds. The next alarm must fall after that moment.
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        long next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
        assertTrue(next > tomorrow.getTimeInMillis());
    }

    @Test
    public void serverErrorOrNoAnswerRetriesWithinTheHour() throws Exception {
        // Removes any stored value of the UV alert switch so that its default applies.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(app.getString(R.string.uv_alert_key)).commit();
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort(). Every request gets a 500 with no body, since -1 means no
        // response length.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        AppDriver driver = new AppDriver();
        try {
            // Two failure cases: the local server's 500, and an https address on port 9 where the
            // call gets no HTTP answer.
            for (String address : new String[]{"http://127.0.0.1:" + failing.getAddress().getPort(), "https://127.0.0.1:9"}) {
                PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.server_address_key), address).commit();
                // init() is called after each address change so the client uses the new address.
                JalneZoApplication.getBackendClient().init();
                ReminderReceiver.createUvAlarm(app);
                // Three seconds of settling gives the failed call time to finish and the receiver
                // time to set its retry alarm.
                driver.fireAlarm().settle(3000);
                ShadowAlarmManager.ScheduledAlarm retry = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
                // Passing the address as the message shows which case failed. The retry must be
                // due less than 3,600,000 ms (one hour) from now.
                assertTrue(address, retry.getTriggerAtMs() < System.currentTimeMillis() + 60 * 60 * 1000);
            }
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void badRequestPostsTheNoServiceNotification() throws Exception {
        Notification notice = fireAt(new AppDriver(), 100, 19, 20000); // the stand-in answers 400 for a latitude out of range
        assertEquals(app.getString(R.string.uv_alert_service_not_available_text), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
