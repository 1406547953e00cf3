/*
 * Builds the app-wide preferences, backend client and health record database once at startup, then
 * hands them out through static getters so other code can reach them without a Context.
 */
package com.jalnezo.android;

import android.app.Application;

import com.jalnezo.android.comm.BackendClient;
import com.jalnezo.android.dao.HealthRecordDatabase;
import com.jalnezo.android.prefs.Preferences;

public class JalneZoApplication extends Application {
    private static BackendClient backendClient;
    private static HealthRecordDatabase healthRecordDatabase;
    private static Preferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static getters return null until this runs, and each object is given the application
        // context, not an activity.
        preferences = new Preferences(getApplicationContext());
        backendClient = new BackendClient(getApplicationContext());
        healthRecordDatabase = HealthRecordDatabase.getInstance(getApplicationContext());
    }

    public static BackendClient getBackendClient() {
        return backendClient;
    }

    public static Preferences getPreferences() {
        return preferences;
    }

    public static HealthRecordDatabase getDatabase() { return healthRecordDatabase; }
}
