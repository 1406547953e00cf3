/*
 * Implements LocationCacheDao for Room. update runs a prepared UPDATE inside a transaction, and
 * get reads row 0 through a pooled query and maps the cursor to a LocationCacheEntry.
 */
package com.jalnezo.android.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocationCacheDao_Impl extends LocationCacheDao {
  private final RoomDatabase __db;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLocationCacheEntry;

  public LocationCacheDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__updateAdapterOfLocationCacheEntry = new EntityDeletionOrUpdateAdapter<LocationCacheEntry>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT rolls back the statement on a constraint error. If no row has the id, nothing
        // changes and no row is inserted.
        return "UPDATE OR ABORT `location_cache` SET `id` = ?,`lat` = ?,`lon` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationCacheEntry value) {
        // The id is bound twice, at position 1 for SET and at position 4 for the WHERE match.
        stmt.bindLong(1, value.id);
        stmt.bindDouble(2, value.lat);
        stmt.bindDouble(3, value.lon);
        stmt.bindLong(4, value.id);
      }
    };
  }

  @Override
  public void update(LocationCacheEntry locationCache) {
    __db.beginTransaction();
    try {
      __updateAdapterOfLocationCacheEntry.handle(locationCache);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LocationCacheEntry get() {
    // The id column's INTEGER affinity converts the text '0' to an integer before comparing, so it
    // matches row 0.
    final String _sql = "SELECT * FROM location_cache WHERE id = '0'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final LocationCacheEntry _result;
      // Returns null when row 0 is missing.
      if(_cursor.moveToFirst()) {
        _result = __entityCursorConverter_comJalnezoAndroidDaoLocationCacheEntry(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to Room's pool, and it must not be used after this.
      _statement.release();
    }
  }

  private LocationCacheEntry __entityCursorConverter_comJalnezoAndroidDaoLocationCacheEntry(
      Cursor cursor) {
    final int _cursorIndexOfId = cursor.getColumnIndex("id");
    final int _cursorIndexOfLat = cursor.getColumnIndex("lat");
    final int _cursorIndexOfLon = cursor.getColumnIndex("lon");
    final double _tmpLat;
    // getColumnIndex gives -1 for a missing column, in which case lat and lon fall back to 0.0 and
    // id keeps its constructor value.
    if (_cursorIndexOfLat == -1) {
      _tmpLat = 0.0;
    } else {
      _tmpLat = cursor.getDouble(_cursorIndexOfLat);
    }
    final double _tmpLon;
    if (_cursorIndexOfLon == -1) {
      _tmpLon = 0.0;
    } else {
      _tmpLon = cursor.getDouble(_cursorIndexOfLon);
    }
    final LocationCacheEntry _entity = new LocationCacheEntry(_tmpLat,_tmpLon);
    if (_cursorIndexOfId != -1) {
      final long _tmpId;
      _tmpId = cursor.getLong(_cursorIndexOfId);
      _entity.id = _tmpId;
    }
    return _entity;
  }
}
