/*
 * Writes a version-1 database file by hand with a single photo row. It then opens the file through
 * the app's database so the upgrade to the current version runs. The row's values must survive,
 * and the old row must read as purchased.
 */
package com.jalnezo.android.dao;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.jalnezo.android.JalneZoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthRecordDatabaseTest {

    @Test
    public void version1DatabaseMigratesTo8KeepingItsRows() {
        Application app = RuntimeEnvironment.getApplication();
        // The file name must be the one the app's database opens, so that this hand-made file is
        // the one upgraded. try-with-resources closes it before the app opens it.
        try (SQLiteDatabase db = app.openOrCreateDatabase("jalnezo.db", 0, null)) {
            db.execSQL("CREATE TABLE photo_medical_record (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, user_id TEXT, file_name TEXT, created_at INTEGER, title TEXT, comments TEXT, risk TEXT)");
            db.execSQL("INSERT INTO photo_medical_record (user_id, file_name, created_at, title, risk) VALUES ('1001', '/photo.jpg', 1500000000000, 'Back', 'HIGH')");
            // setVersion(1) sets SQLite's user_version, which is the version the upgrade starts
            // from.
            db.setVersion(1);
        }

        PhotoMedicalRecord photo = JalneZoApplication.getDatabase().photoMedicalRecordDao().getAll("1001").get(0);
        assertEquals("/photo.jpg", photo.fileName);
        assertEquals(1500000000000L, (long) photo.createdAtTimestamp);
        assertEquals("Back", photo.title);
        assertEquals("HIGH", photo.risk);
        // The row was written with no purchase column at all, yet after the upgrade it must report
        // PURCHASED.
        assertEquals(PurchaseState.PURCHASED, photo.getPurchaseState());
    }
}
