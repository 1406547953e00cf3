/*
 * Covers three behaviours of the settings screen. A typed server address is validated and then
 * used by the next sign-in call. The UV alerts switch cancels the UV alarm and sets it again. A
 * preference change written from another thread and delivered after the screen is destroyed must
 * not throw. setServerAddress drives the address dialog through its label, its edit field and its
 * OK button.
 */
package com.jalnezo.android.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalnezo.android.AppDriver;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.reminder.ReminderReceiver;
import com.jalnezo.android.activity.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static AppDriver setServerAddress(AppDriver driver, String address) throws Exception {
        // Tapping the label opens the preference's edit dialog, android:id/edit is the framework
        // id of its text field, and OK commits the typed text.
        return driver.tap("Server address").type("android:id/edit", address).tap("OK");
    }

    @Test
    public void changedServerAddressTakesTheNextBackendCall() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        // A dialog may appear over the launch screen; it is dismissed when present so the next
        // steps can tap the screen.
        if (AppDriver.dialog() != null) {
            driver.tap("OK");
        }
        driver.start(new Intent(app, SettingsActivity.class));

        // A value that can't be parsed as a URL must be refused with a toast.
        setServerAddress(driver, "no address");
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());

        // A listening socket on a free loopback port, with a backlog of 1, acts as the new server.
        // It never answers and only proves that a connection arrives.
        try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // https is used even though the socket speaks no TLS. accept() succeeds on the TCP
            // connect alone, after which the handshake cannot complete and the sign-in fails.
            String address = "https://127.0.0.1:" + other.getLocalPort();
            setServerAddress(driver, address);
            assertEquals(address, JalneZoApplication.getPreferences().getServerAddress());

            // Back on the splash screen, the sign-in's auth call goes to the new address.
            driver.back().tap("login_button").tap("Accept");
            assertTrue(driver.activity() instanceof SplashActivity);
            // accept() waits at most 15 seconds and throws SocketTimeoutException if the sign-in
            // never connects.
            other.setSoTimeout(15000);
            try (Socket call = other.accept()) {
                assertNotNull(call);
            }
        }
        String failed = app.getString(R.string.login_failed);
        // Once the socket is closed the call fails; the loop settles in 20 ms steps for up to 15
        // seconds until the login-failed toast appears.
        for (long end = System.currentTimeMillis() + 15000; !failed.equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end; ) {
            driver.settle(20);
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(JalneZoApplication.getPreferences().isSignedIn());
    }

    @Test
    public void uvAlertSwitchCancelsAndSetsTheUvAlarm() throws Exception {
        // The shadow records scheduled alarms, so peekNextScheduledAlarm shows whether one is
        // pending.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ReminderReceiver.createUvAlarm(app);
        assertNotNull(alarms.peekNextScheduledAlarm());

        AppDriver driver = new AppDriver().start(new Intent(app, SettingsActivity.class));
        driver.tap("UV alerts");
        // The first tap turns the switch off. Because getBoolean is given a default of true, a
        // missing stored value fails this check as well as a true one.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.uv_alert_key), true));
        assertNull(alarms.peekNextScheduledAlarm());

        driver.tap("UV alerts");
        // The second tap turns the switch back on. The alarm's PendingIntent is read through its
        // shadow to check that it carries the action "UV".
        assertEquals("UV", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void writeFromAnotherThreadReportedAfterLeavingIsIgnored() throws Exception {
        // Facebook's session tracking writes the preferences from its own thread as a screen pauses;
        // the change is reported later on the main thread.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // apply() runs on a background thread, and join() makes sure the write is done before the
        // screen is torn down while the change report still waits on the main looper.
        Thread writer = new Thread(() -> PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("other", 1).apply());
        writer.start();
        writer.join();
        screen.pause().stop().destroy();
        // Idling the main looper delivers the queued change after destroy. The test passes as long
        // as that delivery throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
