/*
 * Drives the gallery screen. The tests cover listing a user's photos newest first with their risk,
 * selecting and deleting photos, and taking a new photo through the camera, crop and assessment
 * screens. They also cover opening reminder notifications and the UV forecast. Before each test a
 * random user is signed in and the UV inquiry is marked as answered. Photos go straight into the
 * database with a small file and a reminder, and the checks read the visible list rows, the
 * database, the files and the alarms held by AlarmManager.
 */
package com.jalnezo.android.activity.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnezo.android.AppDriver;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.assessment.AssessmentActivity;
import com.jalnezo.android.activity.assessment.AssessmentActivityTest;
import com.jalnezo.android.activity.camera.NewCameraActivity;
import com.jalnezo.android.activity.crop.CropActivity;
import com.jalnezo.android.activity.details.PhotoDetailsActivity;
import com.jalnezo.android.activity.uv.UvActivity;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.jalnezo.android.dao.PurchaseState;
import com.theartofdev.edmodo.cropper.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A random id for each test instance means only the photos this test stores under it count as
     * the user's.
     */
    private final String userId = UUID.randomUUID().toString();

    @Before
    public void signIn() {
        // The account is stored as signed in with a fixed token, which the test that needs a real
        // one replaces.
        JalneZoApplication.getPreferences().saveUserAccountInfo(userId, "Ada", "ada@example.com", "token");
        // The UV inquiry was answered on an earlier start.
        app.getSharedPreferences("emdee_prefs", Context.MODE_PRIVATE).edit().putBoolean("location_for_uv_shown", true).commit();
    }

    /**
     * Creates a record with a three-byte file named after the title. A non-null risk makes it an
     * assessed, bought SKIN result with the reminder on. The insert's id is kept on the object,
     * and scheduleReminder is called for every photo, assessed or not.
     */
    private PhotoMedicalRecord photo(String user, String title, long createdAt, String risk) throws Exception {
        PhotoMedicalRecord photo = new PhotoMedicalRecord();
        photo.userId = user;
        photo.title = title;
        photo.createdAtTimestamp = createdAt;
        File file = new File(app.getFilesDir(), "JPEG_" + title + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        photo.fileName = file.getPath();
        if (risk != null) {
            photo.risk = risk;
            photo.predictionResultType = "SKIN";
            photo.setPurchaseState(PurchaseState.PURCHASED);
            photo.reminderOn = true;
        }
        photo.id = JalneZoApplication.getDatabase().photoMedicalRecordDao().insert(photo);
        AssessmentActivity.scheduleReminder(app, photo);
        return photo;
    }

    /** Opens the gallery and closes what Play services show over it here. */
    private AppDriver openGallery() throws Exception {
        AppDriver driver = new AppDriver().start(new Intent(app, MainActivity.class));
        // Dialogs can follow one another, so the loop dismisses the current one and settles 50 ms
        // until none is left.
        while (AppDriver.dialog() != null) {
            AppDriver.dialog().dismiss();
            driver.settle(50);
        }
        return driver;
    }

    /**
     * Reads the given text view of each child the list currently has, in screen order, so only
     * rows that are laid out are counted.
     */
    private static List<String> rows(AppDriver driver, int textId) {
        RecyclerView list = driver.activity().findViewById(R.id.photos_recycler_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private List<String> reminders() {
        List<String> photos = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Each alarm's saved intent carries the photo id as the fragment of its data URI,
            // which the tests compare with String.valueOf(id).
            photos.add(shadowOf(alarm.operation).getSavedIntent().getData().getFragment());
        }
        return photos;
    }

    @Test
    public void galleryListsNewestFirstWithRiskAndDeletesTheSelection() throws Exception {
        long now = System.currentTimeMillis();
        PhotoMedicalRecord oldest = photo(userId, "Arm", now - 30000, "LOW");
        PhotoMedicalRecord middle = photo(userId, "Back", now - 20000, "HIGH");
        PhotoMedicalRecord newest = photo(userId, "Neck", now - 10000, null);
        // The photo of another user must not be listed.
        photo("someone else", "Leg", now, "MODERATE");

        AppDriver driver = openGallery();
        // Newest first: Neck (10 s ago), Back (20 s) and Arm (30 s). The photo without a risk
        // shows No assessment.
        assertEquals(Arrays.asList("Neck", "Back", "Arm"), rows(driver, R.id.title));
        assertEquals(Arrays.asList("No assessment", "High risk", "Low risk"), rows(driver, R.id.risk_text));

        RecyclerView list = driver.activity().findViewById(R.id.photos_recycler_view);
        // A long click on the first row, Neck, starts a selection. Tapping Back adds that photo,
        // and Delete asks for confirmation.
        list.getChildAt(0).performLongClick();
        driver.tap("Back").tap("Delete");
        ((AlertDialog) AppDriver.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs a single queued main-thread task, so the tap below lands before the list is laid
        // out again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // A tap that lands before the list is laid out again does nothing.
        list.getChildAt(2).performClick();
        driver.settle(100);

        // Only Arm is left. Both selected records and their files are gone, Back's reminder is
        // cancelled and Arm's reminder stays.
        assertEquals(Arrays.asList("Arm"), rows(driver, R.id.title));
        assertNull(JalneZoApplication.getDatabase().photoMedicalRecordDao().get(newest.id));
        assertNull(JalneZoApplication.getDatabase().photoMedicalRecordDao().get(middle.id));
        assertFalse(new File(newest.fileName).exists() || new File(middle.fileName).exists());
        assertTrue(new File(oldest.fileName).exists());
        assertFalse(reminders().contains(String.valueOf(middle.id)));
        assertTrue(reminders().contains(String.valueOf(oldest.id)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newPhotoGoesFromCameraThroughCropToAnAssessedCard() throws Exception {
        AppDriver driver = openGallery();
        long before = System.currentTimeMillis();
        // Capturing a picture leads to the crop screen.
        driver.tap("new_photo_button").tap("picture");
        driver.activity(CropActivity.class);
        // Asking for another picture at the crop goes back to the camera.
        driver.tap("new_picture_button");
        driver.activity(NewCameraActivity.class);
        // The gallery is recreated behind the camera (the phone is turned): the photo still gets through.
        driver.recreate(MainActivity.class);
        // After the recreation, a new capture followed by the assessment button still opens the
        // assessment for a newly stored photo.
        driver.tap("picture").tap("assessment_button");

        AssessmentActivity assessment = driver.activity(AssessmentActivity.class);
        List<PhotoMedicalRecord> records = JalneZoApplication.getDatabase().photoMedicalRecordDao().getAll(userId);
        assertEquals(1, records.size());
        PhotoMedicalRecord photo = records.get(0);
        // The stored photo is the one passed to the assessment, with the default title, the macro
        // kind and a creation time taken during this test.
        assertEquals(photo.id, assessment.getIntent().getLongExtra("id", -1));
        assertEquals(app.getString(R.string.default_photo_title), photo.title);
        assertEquals(PhotoMedicalRecord.KIND_MACRO, photo.kind);
        assertTrue(photo.createdAtTimestamp >= before);
        File file = new File(photo.fileName);
        assertEquals(app.getFilesDir(), file.getParentFile());
        assertTrue(file.getName().startsWith("JPEG_") && file.getName().endsWith(".jpg"));
        // inJustDecodeBounds reads only the size, and a square, non-empty picture is expected
        // after the crop.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.fileName, size);
        assertTrue(size.outWidth > 0 && size.outWidth == size.outHeight);

        driver.tap("gallery_button");
        assertEquals(Arrays.asList(app.getString(R.string.default_photo_title)), rows(driver, R.id.title));

        // The picture can't be written (a folder stands in its place): no photo goes on.
        driver.tap("new_photo_button");
        // The camera's output path comes from the EXTRA_OUTPUT of its intent. Replacing the file
        // with a folder of the same name makes writing the picture fail.
        File target = new File(driver.activity(NewCameraActivity.class).getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(target.delete() && target.mkdir());
        driver.tap("picture");
        driver.activity(MainActivity.class);
        // The gallery comes back, and the database still holds just the one photo.
        assertEquals(1, JalneZoApplication.getDatabase().photoMedicalRecordDao().getAll(userId).size());

        Activity main = driver.activity(MainActivity.class);
        // A crop result carrying the library's error code must show the crop error toast.
        shadowOf(main).callOnActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null);
        assertEquals(app.getString(R.string.error_during_crop), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newPictureFromTheResultRefreshesTheFirstPhotosCard() throws Exception {
        // This test's photos are really assessed, so it needs a real server token from the
        // backend's auth answer.
        String token = JalneZoApplication.getBackendClient().getBackendInterface().auth(userId).execute().body();
        JalneZoApplication.getPreferences().saveUserAccountInfo(userId, "Ada", "ada@example.com", token);
        File picture = new File(app.getCacheDir(), "lesion.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(AssessmentActivityTest.lesionJpeg());
        }
        // The fotoapparat.picture property names the lesion file while the test runs, and finally
        // clears it so later tests do not see it.
        System.setProperty("fotoapparat.picture", picture.getPath());
        try {
            AppDriver driver = openGallery();
            // The first photo starts from the gallery and the second from the result screen's new
            // picture button. Each one waits until its record is answered.
            for (int i = 0; i < 2; i++) {
                driver.tap(i == 0 ? "new_photo_button" : "new_picture_button").tap("picture").tap("assessment_button");
                AssessmentActivityTest.settleUntilAnswered(driver, driver.activity(AssessmentActivity.class).getIntent().getLongExtra("id", -1));
            }
            driver.tap("gallery_button");
            // Both cards in the gallery show the answered risk.
            assertEquals(Arrays.asList("Moderate risk", "Moderate risk"), rows(driver, R.id.risk_text));
        } finally {
            System.clearProperty("fotoapparat.picture");
        }
    }

    @Test
    public void notificationsOpenThePhotoDetailsOrTheUvForecast() throws Exception {
        PhotoMedicalRecord photo = photo(userId, "Back", System.currentTimeMillis(), "HIGH");
        AppDriver driver = openGallery();

        // Firing the alarm posts the reminder. The first notification with a content intent must
        // open the details of this photo.
        driver.fireAlarm();
        driver.tapNotification(driver.notifications().stream().filter(n -> n.contentIntent != null).findFirst().get());
        PhotoDetailsActivity details = driver.activity(PhotoDetailsActivity.class);
        assertEquals(photo.id, PhotoDetailsActivity.getParam(details.getIntent()));

        float[] uv = {0f, 3f, 7.5f};
        // Starting the gallery with UV indexes opens the forecast with the same values, compared
        // exactly.
        driver = new AppDriver().start(new Intent(app, MainActivity.class).putExtra(UvActivity.UV_INDEXES, uv));
        assertArrayEquals(uv, driver.activity(UvActivity.class).getIntent().getFloatArrayExtra(UvActivity.UV_INDEXES), 0f);
        // A recreated gallery does not open the forecast again.
        driver.recreate(MainActivity.class).back();
        // The drawer of a gallery that was replaced no longer follows the account.
        TextView oldEmail = driver.activity(MainActivity.class).findViewById(R.id.user_email_address_text_view);
        driver.recreate(MainActivity.class);
        JalneZoApplication.getPreferences().saveUserAccountInfo(userId, "Ada", "ada@example.org", "token");
        // The 50 ms settle gives any pending account update time to reach the old view before it
        // is checked.
        driver.settle(50);
        assertEquals("ada@example.com", oldEmail.getText().toString());
    }
}
