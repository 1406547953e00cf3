/*
 * Signs in through the splash screen. A new account reaches the main screen and has its id, name,
 * email and a server token stored, and a later start moves from splash to main after a pause.
 * Backing out of the terms or being refused by auth stores nothing and leaves the login button
 * usable. launch gives the driver the account to sign in with, and await polls a condition for up
 * to 15 seconds.
 */
package com.jalnezo.android.activity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnezo.android.AppDriver;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.main.MainActivity;
import com.jalnezo.android.prefs.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Sign-in through the splash screen against the running backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Launches the app and closes Play services' "won't run" dialog, as a user would. */
    static AppDriver launch(String idToken) throws Exception {
        AppDriver driver = new AppDriver();
        // The id token is chosen per test: a random UUID for a new user, or an empty string so
        // that sign-in is refused.
        driver.signInAccountJson = AppDriver.account("2001", "Grace Hopper", "grace@example.com", idToken);
        driver.launch();
        return AppDriver.dialog() != null ? driver.tap("OK") : driver;
    }

    static void await(AppDriver driver, BooleanSupplier done) throws Exception {
        // Settles in 20 ms steps until the condition holds or 15,000 ms pass. The condition is
        // checked once more afterwards, so a success at the last moment still passes.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            driver.settle(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void newUserSignsInAndReachesTheGallery() throws Exception {
        AppDriver driver = launch(UUID.randomUUID().toString()).tap("login_button").tap("Accept");
        await(driver, () -> driver.activity() instanceof MainActivity);

        Preferences preferences = JalneZoApplication.getPreferences();
        assertEquals("2001", preferences.getUserId().get());
        assertEquals("Grace Hopper", preferences.getUserDisplayName().get());
        assertEquals("grace@example.com", preferences.getUserEmailAddress().get());
        // The server token is only checked as non-empty, because its value comes from the backend.
        assertFalse(preferences.getUserServerToken().get().isEmpty());

        // Started again, the signed-in user goes on to the gallery after the splash pause.
        AppDriver again = new AppDriver().launch();
        assertTrue(again.activity() instanceof SplashActivity);
        // 1500 ms of settling covers the splash pause before the main screen takes over.
        again.settle(1500);
        assertTrue(again.activity() instanceof MainActivity);
    }

    @Test
    public void cancelledTermsAndRefusedAuthStoreNothing() throws Exception {
        // An empty ID token: the stand-in answers 401.
        AppDriver driver = launch("");
        SplashActivity splash = driver.activity(SplashActivity.class);

        // Backing out right after tapping login cancels the terms step, so no sign-in call is
        // made.
        driver.tap("login_button").back();
        assertFalse(JalneZoApplication.getPreferences().isSignedIn());
        assertTrue(splash.findViewById(R.id.login_button).isEnabled());

        // Resetting the toasts makes sure the awaited login-failed toast comes from this attempt
        // and not an earlier one.
        ShadowToast.reset();
        driver.tap("login_button").tap("Accept");
        String failed = RuntimeEnvironment.getApplication().getString(R.string.login_failed);
        await(driver, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(JalneZoApplication.getPreferences().isSignedIn());
        assertTrue(splash.findViewById(R.id.login_button).isEnabled());
        // The failed sign-in must leave the same splash instance in front.
        assertEquals(splash, driver.activity());
    }
}
