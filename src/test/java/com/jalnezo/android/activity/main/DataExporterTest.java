/*
 * Checks the export of the signed-in user's photos as one zip in the public Downloads folder.
 * Photos are stored for two users, and the export is run from the main menu with permissions first
 * refused and then granted. The zip is then read back and its entry names and contents are
 * compared. A photo whose file was deleted makes a later export fail with the export error toast.
 */
package com.jalnezo.android.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.jalnezo.android.AppDriver;
import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.dao.PhotoMedicalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class DataExporterTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes a small file whose text names the file, so each zip entry can be matched to its
     * source photo. It then stores a record for the file with the given user, prediction and
     * confidence.
     */
    private void photo(String userId, String name, String prediction, double confidence) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("pixels of " + name).getBytes(StandardCharsets.UTF_8));
        }
        PhotoMedicalRecord record = new PhotoMedicalRecord();
        record.userId = userId;
        record.fileName = file.getPath();
        record.createdAtTimestamp = System.currentTimeMillis();
        record.riskPrediction = prediction;
        record.riskConfidence = confidence;
        JalneZoApplication.getDatabase().photoMedicalRecordDao().insert(record);
    }

    /**
     * Lists only the .zip files in the public Downloads folder, which is where the export has to
     * land.
     */
    private File[] zips() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.endsWith(".zip"));
    }

    @Test
    public void exportWritesTheUsersPhotosIntoDownloadsOnceAllowed() throws Exception {
        JalneZoApplication.getPreferences().saveUserAccountInfo("4001", "Ada", "ada@example.com", "token");
        photo("4001", "JPEG_20240101_101010_111.jpg", "C43", 0.873);
        photo("4001", "JPEG_20240102_101010_222.jpg", null, 0);
        photo("4002", "JPEG_20240103_101010_333.jpg", "D22", 0.5);
        AppDriver driver = new AppDriver().start(new Intent(app, MainActivity.class));

        // With permissions refused, the export shows its error and writes no zip.
        driver.grantPermissions = false;
        driver.menu("menu_export");
        assertEquals(app.getString(R.string.export_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, zips().length);

        driver.grantPermissions = true;
        driver.menu("menu_export");
        File[] zips = zips();
        assertEquals(1, zips.length);
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zips[0]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, count);
                }
                entries.put(entry.getName(), content.toString("UTF-8"));
            }
        }
        // Entry names drop the JPEG_ prefix. Where a prediction exists, the name gains the
        // prediction and the confidence in whole percent, so 0.873 gives _C43_87. The photo
        // without a prediction keeps its plain name, and the other user's photo is left out.
        Map<String, String> expected = new TreeMap<>();
        expected.put("20240101_101010_111_C43_87.jpg", "pixels of JPEG_20240101_101010_111.jpg");
        expected.put("20240102_101010_222.jpg", "pixels of JPEG_20240102_101010_222.jpg");
        assertEquals(expected, entries);

        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // The export is also registered with the download manager as exactly one completed
        // download.
        assertEquals(1, shadowOf(downloads).getCompletedDownloadsCount());

        // A photo whose file is gone ends the export with a message.
        photo("4001", "JPEG_20240104_101010_444.jpg", null, 0);
        // The record stays in the database while its file is removed.
        new File(app.getFilesDir(), "JPEG_20240104_101010_444.jpg").delete();
        ShadowToast.reset();
        driver.menu("menu_export");
        assertEquals(app.getString(R.string.export_error), ShadowToast.getTextOfLatestToast());
    }
}
