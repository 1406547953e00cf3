/*
 * Writes every photo record of the current user into one zip in the public Downloads folder and
 * registers it in the system download list. export checks the storage-write permission and either
 * exports at once or asks for it. The host activity must pass the permission answer to
 * handleRequestPermissionResult, which exports on a grant. doExport reads the records, copies each
 * image file into its own entry, then announces the finished file; any failure deletes the partial
 * zip and shows the export error message.
 */
package com.jalnezo.android.activity.main;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataExporter {

    private final Activity activity;
    /**
     * Static, so each new DataExporter replaces the analytics instance used by all of them.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Request code that ties the permission request made in export to the answer checked in
     * handleRequestPermissionResult.
     */
    public static final int WRITE_EXTERNAL_STORAGE_CODE = 0x1234;

    public DataExporter(Activity activity) {
        this.activity = activity;
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    public void export() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE_CODE);
        } else {
            doExport();
        }
    }

    private void doExport() {
        firebaseAnalytics.logEvent("file_exported", null);

        List<PhotoMedicalRecord> lesions = JalneZoApplication.getDatabase().photoMedicalRecordDao().getAll(JalneZoApplication.getPreferences().getUserId().get());

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The name carries local time to the second, so two exports in the same second target the
        // same file.
        File outFile = new File(downloadsDir, "EmdeeSkinExport-" + new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date()) + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)))) {
            // One 1 MiB buffer is reused for every image; each read fills at most BUFFER bytes.
            int BUFFER = 1024 * 1024;
            byte data[] = new byte[BUFFER];

            for (PhotoMedicalRecord lesion : lesions) {
                String fileName = lesion.fileName;
                Log.v("Compress", "Adding: " + fileName);
                FileInputStream fi = new FileInputStream(fileName);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                String path = fileName.substring(fileName.lastIndexOf("/") + 1);
                // Keeps only the base name after the last slash, drops its first five characters
                // and removes any .jpg or .jpeg text; a base name shorter than five characters
                // throws, which reaches the catch and cancels the whole export.
                String cleanFileName = path.substring(5).replace(".jpg", "").replace(".jpeg", "");

                if (lesion.riskPrediction != null && !lesion.riskPrediction.isEmpty())
                {
                    // Confidence becomes a whole percent: 0.873 gives 87, so the entry reads
                    // name_label_87.jpg.
                    cleanFileName = cleanFileName + "_" + lesion.riskPrediction + "_" + Math.round(lesion.riskConfidence * 100.0);
                }

                cleanFileName = cleanFileName + ".jpg";
                // Every entry ends in ".jpg". Two records that map to the same name make
                // putNextEntry throw, which ends the whole export with a message and no file.
                ZipEntry entry = new ZipEntry(cleanFileName);
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing here finishes the zip before notifyDownload, so the length given to the
            // download manager is the final size.
            out.close();

            notifyDownload(outFile);
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partly written zip so no broken file stays in Downloads.
            outFile.delete();
            Toast.makeText(activity, R.string.export_error, Toast.LENGTH_LONG).show();
        }
    }

    private void notifyDownload(File outFile) {
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without a download service the zip is still written, just not listed.
        if (downloadManager != null)
            downloadManager.addCompletedDownload(outFile.getName(), outFile.getName(), true, "application/zip", outFile.getAbsolutePath(), outFile.length(), true);
    }

    void handleRequestPermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_CODE) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                firebaseAnalytics.logEvent("file_export_permission_approved", null);
                doExport();
            } else {
                firebaseAnalytics.logEvent("file_export_permission_denied", null);
                Toast.makeText(activity, R.string.export_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
