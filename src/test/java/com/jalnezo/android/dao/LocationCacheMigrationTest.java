/*
 * Builds a version-7 database by hand that holds only the photo table, and lets the app open and
 * upgrade it. It then stores a location fix the same way LocationUtil.updateCache does.
 * LocationUtil must read that fix back unchanged, which shows the upgrade leaves a working
 * location cache.
 */
package com.jalnezo.android.dao;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.util.LocationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationCacheMigrationTest {

    @Test
    public void databaseUpgradedFromVersion7KeepsALocationFix() {
        Application app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase db = app.openOrCreateDatabase("jalnezo.db", 0, null)) {
            // Only the photo table is created here; any location cache table has to come from the
            // upgrade.
            db.execSQL("CREATE TABLE `photo_medical_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` TEXT, `file_name` TEXT, `kind` INTEGER NOT NULL, `created_at` INTEGER, `title` TEXT, `comments` TEXT, `risk` TEXT, `prediction_result_type` TEXT, `risk_prediction` TEXT, `risk_confidence` REAL NOT NULL, `purchased` INTEGER NOT NULL, `purchase_token` TEXT, `in_progress` INTEGER NOT NULL, `reminder_on` INTEGER NOT NULL)");
            // user_version 7 is the version the app's upgrade starts from.
            db.setVersion(7);
        }
        // As LocationUtil.updateCache stores a fix.
        JalneZoApplication.getDatabase().locationCacheDao().update(new LocationCacheEntry(-33.87, 151.21));

        LocationCacheEntry cached = new LocationUtil(app).get();
        // A delta of 0 requires the exact double values to come back.
        assertEquals(-33.87, cached.lat, 0);
        assertEquals(151.21, cached.lon, 0);
    }
}
