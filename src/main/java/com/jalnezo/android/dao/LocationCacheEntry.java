package com.jalnezo.android.dao;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The one cached location, kept in row 0 of location_cache.
 */
@Entity(tableName = "location_cache")
public class LocationCacheEntry {

	@PrimaryKey
	public long id;

	public double lat;

	public double lon;

	public LocationCacheEntry(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	@Override
	public String toString() {
		return "LocationCacheEntry{" +
				"id=" + id +
				", lat=" + lat +
				", lon=" + lon +
				'}';
	}
}
