/*
 * Room DAO for location_cache, where get reads only row 0 and update writes whichever row matches
 * the entry's id.
 */
package com.jalnezo.android.dao;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Update;

@Dao
public abstract class LocationCacheDao {
	
	@Update
	public abstract void update(LocationCacheEntry locationCache);
	
	@Query("SELECT * FROM location_cache WHERE id = '0'")
	public abstract LocationCacheEntry get();
	
}
