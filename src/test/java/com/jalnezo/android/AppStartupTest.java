/*
 * Checks a first launch with no account: the application's preferences, backend interface and
 * location-cache DAO are all set up, the user is not signed in, and the splash screen shows an
 * enabled sign-in button.
 */
package com.jalnezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalnezo.android.activity.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    @Test
    public void newUserSeesTheSignInButton() throws Exception {
        AppDriver driver = new AppDriver().launch();

        assertNotNull(JalneZoApplication.getPreferences());
        assertNotNull(JalneZoApplication.getBackendClient().getBackendInterface());
        assertNotNull(JalneZoApplication.getDatabase().locationCacheDao().get());
        assertFalse(JalneZoApplication.getPreferences().isSignedIn());

        // launch() starts at the splash screen; activity(SplashActivity.class) fetches that
        // activity from the driver so its views can be inspected.
        SplashActivity splash = driver.activity(SplashActivity.class);
        View button = splash.findViewById(R.id.login_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
    }
}
