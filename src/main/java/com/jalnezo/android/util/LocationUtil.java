/*
 * Keeps one cached coordinate pair in the app database. get returns the cached entry and first
 * seeds fixed default coordinates when none is stored. updateCache asynchronously replaces the
 * entry with the fused provider's last known location. Because get never returns null, callers can
 * always read lat and lon. An update only shows up in later get calls.
 */
package com.jalnezo.android.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.dao.LocationCacheEntry;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

public class LocationUtil {

    private final Context ctx;
    private static final String TAG = LocationUtil.class.getName();

    public LocationUtil(Context ctx) {
        this.ctx = ctx;
    }

    public LocationCacheEntry get() {
        LocationCacheEntry rv = JalneZoApplication.getDatabase().locationCacheDao().get();
        Log.d(TAG, "Location cache return: "+rv);
        if (rv == null) {
            // The default entry is written back, so later calls find a stored row instead of
            // re-seeding.
            rv = new LocationCacheEntry(47.444519, 19.0331582);
            JalneZoApplication.getDatabase().locationCacheDao().update(rv);
            Log.d(TAG, "Location cache is updated with default coordinates: "+rv);
        }
        return rv;
    }

    public void updateCache() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);

        // Without the permission the method returns silently and the existing cache stays as it
        // is.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            Log.e(TAG, "No ACCESS_COARSE_LOCATION permission!");

            return;
        }

        // The listener runs later, after this method has returned; no failure listener is
        // attached, so a failed lookup leaves the cache unchanged.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    Log.d(TAG, "Last known location: "+location);
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        Log.d(TAG, "Location cache updated: "+location);
                        JalneZoApplication.getDatabase().locationCacheDao().update(new LocationCacheEntry(location.getLatitude(), location.getLongitude()));
                    }
                });
    }
}
