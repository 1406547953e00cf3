/*
 * Supplies the concrete Room database behind HealthRecordDatabase: the open helper that creates,
 * migrates and checks the schema, an invalidation tracker over both tables, a table-clearing
 * routine and lazily built DAOs. On open, Room compares the identity hash stored in
 * room_master_table with the one passed to RoomOpenHelper. A fresh file gets createAllTables
 * followed by the registered onCreate callbacks, while an older version runs the migrations from
 * HealthRecordDatabase and then validateMigration. The DAO getters use this object as their lock,
 * so each DAO is created once.
 */
package com.jalnezo.android.dao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HealthRecordDatabase_Impl extends HealthRecordDatabase {
  // Volatile so that the unlocked null check in photoMedicalRecordDao sees a fully built DAO.
  private volatile PhotoMedicalRecordDao _photoMedicalRecordDao;

  private volatile LocationCacheDao _locationCacheDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 8 here must equal the version in the @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Creates the version-8 schema directly for a new file, and migrated files must end up
        // with these same columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_medical_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` TEXT, `file_name` TEXT, `kind` INTEGER NOT NULL, `created_at` INTEGER, `title` TEXT, `comments` TEXT, `risk` TEXT, `prediction_result_type` TEXT, `risk_prediction` TEXT, `risk_confidence` REAL NOT NULL, `purchased` INTEGER NOT NULL, `purchase_token` TEXT, `in_progress` INTEGER NOT NULL, `reminder_on` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location_cache` (`id` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema's identity hash, the same first string passed to RoomOpenHelper below,
        // which is checked on each later open.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"13bae9ca8ac66df294cc513597e1b67b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `photo_medical_record`");
        _db.execSQL("DROP TABLE IF EXISTS `location_cache`");
      }

      // Runs the builder's callbacks after createAllTables, which is how location_cache gets its
      // row 0 on a fresh file.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Keeps the opened database and starts the invalidation tracker before the user callbacks
      // see it.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Checks each table after migrations by reading its real columns and comparing them to the
      // expected set. Any mismatch throws, and the database does not open.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsPhotoMedicalRecord = new HashMap<String, TableInfo.Column>(15);
        // Column arguments are the name, type, not-null flag and primary-key position, where id is
        // position 1 and every other column is 0.
        _columnsPhotoMedicalRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPhotoMedicalRecord.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0));
        _columnsPhotoMedicalRecord.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0));
        _columnsPhotoMedicalRecord.put("kind", new TableInfo.Column("kind", "INTEGER", true, 0));
        _columnsPhotoMedicalRecord.put("created_at", new TableInfo.Column("created_at", "INTEGER", false, 0));
        _columnsPhotoMedicalRecord.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsPhotoMedicalRecord.put("comments", new TableInfo.Column("comments", "TEXT", false, 0));
        _columnsPhotoMedicalRecord.put("risk", new TableInfo.Column("risk", "TEXT", false, 0));
        _columnsPhotoMedicalRecord.put("prediction_result_type", new TableInfo.Column("prediction_result_type", "TEXT", false, 0));
        _columnsPhotoMedicalRecord.put("risk_prediction", new TableInfo.Column("risk_prediction", "TEXT", false, 0));
        _columnsPhotoMedicalRecord.put("risk_confidence", new TableInfo.Column("risk_confidence", "REAL", true, 0));
        _columnsPhotoMedicalRecord.put("purchased", new TableInfo.Column("purchased", "INTEGER", true, 0));
        _columnsPhotoMedicalRecord.put("purchase_token", new TableInfo.Column("purchase_token", "TEXT", false, 0));
        _columnsPhotoMedicalRecord.put("in_progress", new TableInfo.Column("in_progress", "INTEGER", true, 0));
        _columnsPhotoMedicalRecord.put("reminder_on", new TableInfo.Column("reminder_on", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoMedicalRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotoMedicalRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPhotoMedicalRecord = new TableInfo("photo_medical_record", _columnsPhotoMedicalRecord, _foreignKeysPhotoMedicalRecord, _indicesPhotoMedicalRecord);
        final TableInfo _existingPhotoMedicalRecord = TableInfo.read(_db, "photo_medical_record");
        if (! _infoPhotoMedicalRecord.equals(_existingPhotoMedicalRecord)) {
          throw new IllegalStateException("Migration didn't properly handle photo_medical_record(com.jalnezo.android.dao.PhotoMedicalRecord).\n"
                  + " Expected:\n" + _infoPhotoMedicalRecord + "\n"
                  + " Found:\n" + _existingPhotoMedicalRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsLocationCache = new HashMap<String, TableInfo.Column>(3);
        _columnsLocationCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        // If Migration_7_8 had created lat without NOT NULL, the not-null flag here would differ
        // and the check below would throw.
        _columnsLocationCache.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsLocationCache.put("lon", new TableInfo.Column("lon", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocationCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocationCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocationCache = new TableInfo("location_cache", _columnsLocationCache, _foreignKeysLocationCache, _indicesLocationCache);
        final TableInfo _existingLocationCache = TableInfo.read(_db, "location_cache");
        if (! _infoLocationCache.equals(_existingLocationCache)) {
          throw new IllegalStateException("Migration didn't properly handle location_cache(com.jalnezo.android.dao.LocationCacheEntry).\n"
                  + " Expected:\n" + _infoLocationCache + "\n"
                  + " Found:\n" + _existingLocationCache);
        }
      }
    }, "13bae9ca8ac66df294cc513597e1b67b", "d194b1816cef5ddfe598b5f7c9586f98");
    // Opens the file named in the configuration, which getInstance sets to jalnezo.db, with the
    // callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Watches both tables, so observers learn of writes to either one.
    return new InvalidationTracker(this, "photo_medical_record","location_cache");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Deletes from both tables in one transaction, so a failure leaves both intact.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `photo_medical_record`");
      // Also removes location_cache row 0, after which LocationCacheDao.get returns null until a
      // row is inserted.
      _db.execSQL("DELETE FROM `location_cache`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, checkpoints the write-ahead log and vacuums to reclaim space.
      // VACUUM is skipped while an outer transaction is still open, since SQLite refuses it inside
      // one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PhotoMedicalRecordDao photoMedicalRecordDao() {
    // Fast path without locking once the DAO exists.
    if (_photoMedicalRecordDao != null) {
      return _photoMedicalRecordDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing here create only one DAO.
        if(_photoMedicalRecordDao == null) {
          _photoMedicalRecordDao = new PhotoMedicalRecordDao_Impl(this);
        }
        return _photoMedicalRecordDao;
      }
    }
  }

  @Override
  public LocationCacheDao locationCacheDao() {
    if (_locationCacheDao != null) {
      return _locationCacheDao;
    } else {
      synchronized(this) {
        // Same once-only creation as photoMedicalRecordDao.
        if(_locationCacheDao == null) {
          _locationCacheDao = new LocationCacheDao_Impl(this);
        }
        return _locationCacheDao;
      }
    }
  }
}
