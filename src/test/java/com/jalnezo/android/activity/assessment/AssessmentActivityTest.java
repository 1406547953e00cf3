/*
 * Drives the assessment screen against the backend. A generated lesion photo is stored for a
 * freshly signed-in user, the screen is opened on its id, and the test waits until the record is
 * no longer in progress. Other tests reuse the helpers that build the JPEG, create the signed-in
 * photo, open the screen, switch the server address and poll the record. The tests cover failed
 * requests followed by a retry through the card, a stored low result reopened, and a user with no
 * free assessments left.
 */
package com.jalnezo.android.activity.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

import com.jalnezo.android.AppDriver;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.content.ContentActivity;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.jalnezo.android.dao.PurchaseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssessmentActivityTest {

    /** A skin-toned JPEG, with a dark uneven blob in the centre that the stand-in judges HIGH (C43). */
    public static byte[] lesionJpeg() {
        // The 400 x 400 image is built pixel by pixel, and the fixed seed 5 makes the noise, and
        // so the JPEG, the same on every run.
        int size = 400;
        int[] pixels = new int[size * size];
        Random random = new Random(5);
        for (int i = 0; i < pixels.length; i++) {
            // dx and dy place pixel i relative to the centre: i = 0 gives (-200, -200) and i =
            // 80200 gives (0, 0).
            int dx = i % size - size / 2, dy = i / size - size / 2;
            int noise = random.nextInt(31) - 15;
            // Pixels closer than 70 to the centre form the dark blob. Every other pixel is a skin
            // tone near 224, 172, 140, shifted on all three channels by one noise value in
            // -15..15.
            boolean blob = dx * dx + dy * dy < 70 * 70;
            // Inside the blob red is 30..99 and green and blue follow it, so r = 50 gives 50, 30,
            // 25.
            int r = blob ? 30 + random.nextInt(70) : 224 + noise, g = blob ? r * 6 / 10 : 172 + noise, b = blob ? r / 2 : 140 + noise;
            pixels[i] = 0xFF000000 | r << 16 | g << 8 | b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Signs a fresh stand-in user in and stores a new photo of the lesion for them, as PhotoHandler does. */
    static long signedInPhoto() throws Exception {
        // A random id token gives every call its own user. The backend's auth answer becomes the
        // server token that is saved with the account.
        String idToken = UUID.randomUUID().toString();
        String token = JalneZoApplication.getBackendClient().getBackendInterface().auth(idToken).execute().body();
        JalneZoApplication.getPreferences().saveUserAccountInfo(idToken, "Ada", "ada@example.com", token);
        Context app = RuntimeEnvironment.getApplication();
        // The JPEG is written to the app's files directory, and the record points at it by its
        // path.
        File file = new File(app.getFilesDir(), "JPEG_lesion.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(lesionJpeg());
        }
        PhotoMedicalRecord photo = new PhotoMedicalRecord();
        photo.userId = idToken;
        photo.fileName = file.getPath();
        photo.createdAtTimestamp = System.currentTimeMillis();
        photo.title = "Lesion";
        // The row id returned by the insert is what callers pass to the screen as the "id" extra.
        return JalneZoApplication.getDatabase().photoMedicalRecordDao().insert(photo);
    }

    static AppDriver openAssessment(long id) throws Exception {
        return new AppDriver().start(new Intent(RuntimeEnvironment.getApplication(), AssessmentActivity.class).putExtra("id", id));
    }

    static void setServerAddress(Context app, String address) {
        // commit() writes synchronously, so the new address is stored before init() runs on the
        // backend client.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.server_address_key), address).commit();
        JalneZoApplication.getBackendClient().init();
    }

    static PhotoMedicalRecord record(long id) {
        return JalneZoApplication.getDatabase().photoMedicalRecordDao().get(id);
    }

    public static void settleUntilAnswered(AppDriver driver, long id) throws Exception {
        // Polls in 100 ms steps while the record is in progress, for at most 15 s. The do-while
        // settles at least once, so a request that has not yet set inProgress still gets time.
        // Passing the deadline fails nothing here; the caller's assertions do. The final 300 ms
        // lets the screen show the answer.
        long deadline = System.currentTimeMillis() + 15000;
        do {
            driver.settle(100);
        } while (record(id).inProgress && System.currentTimeMillis() < deadline);
        driver.settle(300);
    }

    @Test
    public void networkErrorThenTapOnTheCardGetsTheStandInsAssessment() throws Exception {
        long id = signedInPhoto();
        Context app = RuntimeEnvironment.getApplication();
        // The working address is kept so it can be restored for the last part.
        String address = JalneZoApplication.getPreferences().getServerAddress();
        // No request gets through at this address, so the screen must show the communication error
        // and store no risk.
        setServerAddress(app, "https://127.0.0.1:9");
        AppDriver driver = openAssessment(id);
        settleUntilAnswered(driver, id);
        assertEquals(app.getString(R.string.communication_error), ShadowToast.getTextOfLatestToast());
        assertNull(record(id).risk);

        // A proxy that answers 400 with a page of its own gets the same message.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Binding to port 0 lets the system pick a free port, which is read back when the address
        // is set. Every path is answered with status 400 and an HTML page.
        proxy.createContext("/", exchange -> {
            byte[] page = "<html><body>400 Bad Request</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        try {
            setServerAddress(app, "http://127.0.0.1:" + proxy.getAddress().getPort());
            // Clearing the earlier toast means the check below can only pass on a toast raised by
            // the retry.
            ShadowToast.reset();
            driver.tap("assessmentCardView");
            settleUntilAnswered(driver, id);
            assertEquals(app.getString(R.string.communication_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it bound.
            proxy.stop(0);
        }

        setServerAddress(app, address);
        driver.tap("assessmentCardView");
        settleUntilAnswered(driver, id);

        PhotoMedicalRecord photo = record(id);
        assertEquals("HIGH", photo.risk);
        assertEquals("C43", photo.riskPrediction);
        assertEquals(PurchaseState.PURCHASED, photo.getPurchaseState());
        // The finished assessment is counted, which leaves 2 free assessments.
        assertTrue(driver.texts().containsAll(Arrays.asList("High risk",
                app.getString(R.string.assessment_high_description), app.getString(R.string.pred_c43), "2 free assessments left")));
        assertTrue(((Switch) driver.activity().findViewById(R.id.reminderSwitch)).isChecked() && photo.reminderOn);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The reminder must be about seven days out: 7 x 24 x 60 x 60 x 1000 = 604,800,000 ms from
        // now, with 60 s of tolerance for the test's own run time.
        long inSevenDays = System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000;
        assertEquals(inSevenDays, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 60000);

        // The explanation link opens the content page named after the prediction, c43.html for
        // C43.
        driver.tap("explainTextView");
        WebView page = driver.activity(ContentActivity.class).findViewById(R.id.webView);
        assertEquals("file:///android_asset/content/c43.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void reopenedLowResultShowsTheStoredReminderChoice() throws Exception {
        long id = signedInPhoto();
        // The record is given a finished, bought LOW result with the reminder on before the screen
        // opens.
        PhotoMedicalRecord photo = record(id);
        photo.risk = "LOW";
        photo.riskPrediction = "D22";
        photo.predictionResultType = "SKIN";
        photo.setPurchaseState(PurchaseState.PURCHASED);
        photo.reminderOn = true;
        JalneZoApplication.getDatabase().photoMedicalRecordDao().update(photo);

        AppDriver driver = openAssessment(id);
        // The switch shows the stored choice, and opening the screen leaves reminderOn set in the
        // record.
        assertTrue(((Switch) driver.activity().findViewById(R.id.reminderSwitch)).isChecked());
        assertTrue(record(id).reminderOn);
    }

    @Test
    public void paymentRequiredEndsUnpaidWhenBillingIsUnavailable() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long id = signedInPhoto();
        byte[] jpeg = lesionJpeg();
        // Three uploads are made straight to the backend with the user's token. One assessment
        // left two free in the first test, so these uploads use up the free ones.
        for (int i = 0; i < 3; i++) {
            JalneZoApplication.getBackendClient().getBackendInterface().uploadImage(
                    RequestBody.create(MediaType.parse("application/octet-stream"), jpeg),
                    JalneZoApplication.getPreferences().getUserServerToken().get()).execute();
        }
        AppDriver driver = openAssessment(id);
        // With nothing free left and no billing in the test host, the screen ends without an
        // assessment and the photo stays NOT_PURCHASED.
        settleUntilAnswered(driver, id);

        PhotoMedicalRecord photo = record(id);
        assertFalse(photo.hasAssessment());
        assertEquals(PurchaseState.NOT_PURCHASED, photo.getPurchaseState());
        assertTrue(driver.texts().containsAll(Arrays.asList("Payment required", app.getString(R.string.assessment_payment_required_description))));
    }
}
