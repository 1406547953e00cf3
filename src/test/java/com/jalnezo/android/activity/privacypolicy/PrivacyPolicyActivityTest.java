/*
 * Opens the signed-in main screen and uses its drawer to visit three text screens. Each screen
 * must show its title string and its HTML body as plain text, and the toolbar's home arrow returns
 * to the main screen. The terms screen's body must also hold exactly one tappable link.
 * assertShows holds the title and body check that all three screens share.
 */
package com.jalnezo.android.activity.privacypolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.jalnezo.android.AppDriver;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Compares against the string resources rather than literal text, so the check follows
     * whatever the resources hold. The body's expected value is flattened through Html.fromHtml,
     * so tags and entities in the resource don't show up in it.
     */
    private void assertShows(AppDriver driver, int title, int text) {
        PrivacyPolicyActivity screen = driver.activity(PrivacyPolicyActivity.class);
        assertEquals(app.getString(title), ((TextView) screen.findViewById(R.id.text_view)).getText().toString());
        TextView body = screen.findViewById(R.id.policy_text);
        assertEquals(Html.fromHtml(app.getString(text)).toString(), body.getText().toString());
    }

    @Test
    public void drawerOpensTheTextScreens() throws Exception {
        JalneZoApplication.getPreferences().saveUserAccountInfo("3001", "Ada", "ada@example.com", "token");
        AppDriver driver = new AppDriver().start(new Intent(app, MainActivity.class));

        driver.menu("menu_terms_and_conditions");
        assertShows(driver, R.string.terms_and_conditions, R.string.terms_and_conditions_text);
        TextView body = driver.activity().findViewById(R.id.policy_text);
        // Only the terms screen is checked for a link. LinkMovementMethod makes spans tappable,
        // and exactly one URLSpan must lie in the whole body, from 0 to its length.
        assertTrue(body.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length);

        // The back arrow returns to the gallery.
        shadowOf(driver.activity()).clickMenuItem(android.R.id.home);
        // The driver settles after the click so the back navigation has taken effect before the
        // current activity is read.
        driver.settle(100);
        assertTrue(driver.activity() instanceof MainActivity);

        driver.menu("menu_privacy_policy");
        assertShows(driver, R.string.privacy_policy, R.string.privacy_policy_text);
        // Goes back to the main screen before the next drawer item is opened; this return isn't
        // asserted again.
        shadowOf(driver.activity()).clickMenuItem(android.R.id.home);
        driver.settle(100);

        driver.menu("menu_ai_performance");
        assertShows(driver, R.string.ai_performance, R.string.ai_performance_text);
    }
}
