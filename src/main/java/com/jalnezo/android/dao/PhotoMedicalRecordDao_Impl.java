/*
 * Concrete data access object backing PhotoMedicalRecordDao with a RoomDatabase. The constructor
 * builds three statement adapters for insert, delete and update, each binding the entity's fields
 * to numbered placeholders in its SQL. Write methods run their adapter inside a transaction. Read
 * methods acquire a pooled RoomSQLiteQuery, bind the arguments, run it, and turn the rows into
 * entities or counts. They close the cursor and release the query in a finally block. All
 * row-to-object mapping goes through the private cursor converter at the end, so inserts, updates
 * and reads must agree on the same fifteen columns.
 */
package com.jalnezo.android.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class PhotoMedicalRecordDao_Impl extends PhotoMedicalRecordDao {
  /**
   * The database every adapter, query and transaction in this class goes through.
   */
  private final RoomDatabase __db;

  /**
   * Compiles the insert SQL once and binds a record into it on each insert call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPhotoMedicalRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPhotoMedicalRecord;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPhotoMedicalRecord;

  public PhotoMedicalRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Placeholder numbers in bind must follow the column order of the SQL (1 id, 2 user_id,
    // through 15 reminder_on); a shift would write values into the wrong columns.
    this.__insertionAdapterOfPhotoMedicalRecord = new EntityInsertionAdapter<PhotoMedicalRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid, while a nonzero
        // id is inserted as given. OR ABORT makes a constraint violation, such as an id that
        // already exists, throw and undo the statement.
        return "INSERT OR ABORT INTO `photo_medical_record`(`id`,`user_id`,`file_name`,`kind`,`created_at`,`title`,`comments`,`risk`,`prediction_result_type`,`risk_prediction`,`risk_confidence`,`purchased`,`purchase_token`,`in_progress`,`reminder_on`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhotoMedicalRecord value) {
        // Bound even when 0, because nullif in the SQL handles the unsaved case.
        stmt.bindLong(1, value.id);
        // Each nullable field is checked so that a null value goes through bindNull rather than
        // bindString.
        if (value.userId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.userId);
        }
        if (value.fileName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.fileName);
        }
        stmt.bindLong(4, value.kind);
        if (value.createdAtTimestamp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.createdAtTimestamp);
        }
        if (value.title == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.title);
        }
        if (value.comments == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.comments);
        }
        if (value.risk == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.risk);
        }
        if (value.predictionResultType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.predictionResultType);
        }
        if (value.riskPrediction == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.riskPrediction);
        }
        // riskConfidence and purchased are primitives, so they are always bound as numbers with no
        // null case.
        stmt.bindDouble(11, value.riskConfidence);
        stmt.bindLong(12, value.purchased);
        if (value.purchaseToken == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.purchaseToken);
        }
        // Booleans are stored as 1 or 0; the cursor converter reads any nonzero value back as
        // true.
        final int _tmp;
        _tmp = value.inProgress ? 1 : 0;
        stmt.bindLong(14, _tmp);
        final int _tmp_1;
        _tmp_1 = value.reminderOn ? 1 : 0;
        stmt.bindLong(15, _tmp_1);
      }
    };
    // Deletion binds only the id, so the other fields of the passed record have no effect on which
    // row is removed.
    this.__deletionAdapterOfPhotoMedicalRecord = new EntityDeletionOrUpdateAdapter<PhotoMedicalRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `photo_medical_record` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhotoMedicalRecord value) {
        stmt.bindLong(1, value.id);
      }
    };
    // Update binds the same fifteen values as insert, in the same order, then the id again for the
    // WHERE clause.
    this.__updateAdapterOfPhotoMedicalRecord = new EntityDeletionOrUpdateAdapter<PhotoMedicalRecord>(__db) {
      @Override
      public String createQuery() {
        // Setting id to the same value it is matched on leaves the key unchanged; OR ABORT throws
        // on a constraint violation.
        return "UPDATE OR ABORT `photo_medical_record` SET `id` = ?,`user_id` = ?,`file_name` = ?,`kind` = ?,`created_at` = ?,`title` = ?,`comments` = ?,`risk` = ?,`prediction_result_type` = ?,`risk_prediction` = ?,`risk_confidence` = ?,`purchased` = ?,`purchase_token` = ?,`in_progress` = ?,`reminder_on` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PhotoMedicalRecord value) {
        stmt.bindLong(1, value.id);
        if (value.userId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.userId);
        }
        if (value.fileName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.fileName);
        }
        stmt.bindLong(4, value.kind);
        if (value.createdAtTimestamp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.createdAtTimestamp);
        }
        if (value.title == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.title);
        }
        if (value.comments == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.comments);
        }
        if (value.risk == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.risk);
        }
        if (value.predictionResultType == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.predictionResultType);
        }
        if (value.riskPrediction == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.riskPrediction);
        }
        stmt.bindDouble(11, value.riskConfidence);
        stmt.bindLong(12, value.purchased);
        if (value.purchaseToken == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.purchaseToken);
        }
        final int _tmp;
        _tmp = value.inProgress ? 1 : 0;
        stmt.bindLong(14, _tmp);
        final int _tmp_1;
        _tmp_1 = value.reminderOn ? 1 : 0;
        stmt.bindLong(15, _tmp_1);
        // Placeholder 16 is the WHERE id; a record whose id matches no row updates nothing and
        // raises no error.
        stmt.bindLong(16, value.id);
      }
    };
  }

  /**
   * Returns the rowid of the new row, which for a record with id 0 is the id SQLite assigned; this
   * method does not write it back into photoMedicalRecord.id.
   */
  @Override
  public long insert(PhotoMedicalRecord photoMedicalRecord) {
    // The commit happens only if setTransactionSuccessful is reached; an exception skips it and
    // endTransaction rolls the work back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPhotoMedicalRecord.insertAndReturnId(photoMedicalRecord);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * A record whose id has no matching row deletes nothing and throws nothing; the affected count
   * from handle is dropped.
   */
  @Override
  public void delete(PhotoMedicalRecord photoMedicalRecord) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfPhotoMedicalRecord.handle(photoMedicalRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs inside a transaction like insert, so a failed update leaves the table as it was.
   */
  @Override
  public void update(PhotoMedicalRecord photoMedicalRecord) {
    __db.beginTransaction();
    try {
      __updateAdapterOfPhotoMedicalRecord.handle(photoMedicalRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the single row with this id, or null when there is none.
   */
  @Override
  public PhotoMedicalRecord get(Long id) {
    final String _sql = "SELECT * FROM photo_medical_record WHERE id = ?";
    // Taken from a shared pool, so it must be released in the finally block after use.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and id = NULL is never true in SQL, so the method then returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Only the first row is read; id is the primary key, so at most one can match.
      if (_cursor.moveToFirst()) {
        final PhotoMedicalRecord _entity = __entityCursorConverter_comJalnezoAndroidDaoPhotoMedicalRecord(_cursor);
        return _entity;
      } else {
        return null;
      }
    } finally {
      // Runs on both return paths and on exceptions, so the cursor and the pooled query are freed
      // every time.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Rows come back newest first; SQLite sorts NULL below every value, so records without
   * created_at end up last.
   */
  @Override
  public List<PhotoMedicalRecord> getAll(String userId) {
    final String _sql = "SELECT * FROM photo_medical_record WHERE user_id = ? ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Sized to the row count up front; no matching rows gives an empty list, never null.
      final List<PhotoMedicalRecord> _result = new ArrayList<PhotoMedicalRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PhotoMedicalRecord _item;
        _item = __entityCursorConverter_comJalnezoAndroidDaoPhotoMedicalRecord(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same mapping as getAll, restricted to rows whose reminder flag is set.
   */
  @Override
  public List<PhotoMedicalRecord> getAllWithNotification(String userId) {
    final String _sql = "SELECT * FROM photo_medical_record WHERE user_id = ? and reminder_on <> 0 ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<PhotoMedicalRecord> _result = new ArrayList<PhotoMedicalRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PhotoMedicalRecord _item;
        _item = __entityCursorConverter_comJalnezoAndroidDaoPhotoMedicalRecord(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * count(*) always yields one row, so the 0 fallback only applies to a cursor with no rows at
   * all.
   */
  @Override
  public int countAll(String userId) {
    final String _sql = "SELECT count(*) FROM photo_medical_record WHERE user_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The column holds enum names, so the argument must be a name such as
   * ImagePredictionResultTypeDto.name() to match; a null argument binds NULL and counts nothing.
   */
  @Override
  public int countPredictionResultType(String userId, String predictionResultType) {
    final String _sql = "SELECT count(*) FROM photo_medical_record WHERE user_id = ? AND prediction_result_type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // Placeholders are numbered from 1 in the order they appear in the SQL.
    _argIndex = 2;
    if (predictionResultType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, predictionResultType);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Both user and risk level must match, and rows with a NULL risk_prediction are left out because
   * the comparison yields NULL.
   */
  @Override
  public int countRiskLevel(String userId, String riskLevel) {
    final String _sql = "SELECT count(*) FROM photo_medical_record WHERE user_id = ? AND risk = ? AND risk_prediction <> 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (riskLevel == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, riskLevel);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts this user's records with exactly this title; a null title binds NULL and counts
   * nothing.
   */
  @Override
  public int countTitle(String userId, String title) {
    final String _sql = "SELECT count(*) FROM photo_medical_record WHERE user_id = ? AND title = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    if (title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, title);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * If several rows share the token, only the first one the cursor returns is used, and the query
   * specifies no order; no match or a null token gives null.
   */
  @Override
  public PhotoMedicalRecord getByPurchaseToken(String purchaseToken) {
    final String _sql = "SELECT * FROM photo_medical_record WHERE purchase_token = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (purchaseToken == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, purchaseToken);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      if (_cursor.moveToFirst()) {
        final PhotoMedicalRecord _entity = __entityCursorConverter_comJalnezoAndroidDaoPhotoMedicalRecord(_cursor);
        return _entity;
      } else {
        return null;
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Builds one entity from the cursor's current row. Each column is looked up by name, and
   * getColumnIndex gives -1 when the result lacks that column. In that case the field keeps its
   * constructor default of 0, false or null.
   */
  private PhotoMedicalRecord __entityCursorConverter_comJalnezoAndroidDaoPhotoMedicalRecord(
      Cursor cursor) {
    int cursorIndex;
    cursorIndex = cursor.getColumnIndex("id");
    int _cursorIndexOfId = cursorIndex;
    cursorIndex = cursor.getColumnIndex("user_id");
    int _cursorIndexOfUserId = cursorIndex;
    cursorIndex = cursor.getColumnIndex("file_name");
    int _cursorIndexOfFileName = cursorIndex;
    cursorIndex = cursor.getColumnIndex("kind");
    int _cursorIndexOfKind = cursorIndex;
    cursorIndex = cursor.getColumnIndex("created_at");
    int _cursorIndexOfCreatedAt = cursorIndex;
    cursorIndex = cursor.getColumnIndex("title");
    int _cursorIndexOfTitle = cursorIndex;
    cursorIndex = cursor.getColumnIndex("comments");
    int _cursorIndexOfComments = cursorIndex;
    cursorIndex = cursor.getColumnIndex("risk");
    int _cursorIndexOfRisk = cursorIndex;
    cursorIndex = cursor.getColumnIndex("prediction_result_type");
    int _cursorIndexOfPredictionResultType = cursorIndex;
    cursorIndex = cursor.getColumnIndex("risk_prediction");
    int _cursorIndexOfRiskPrediction = cursorIndex;
    cursorIndex = cursor.getColumnIndex("risk_confidence");
    int _cursorIndexOfRiskConfidence = cursorIndex;
    cursorIndex = cursor.getColumnIndex("purchased");
    int _cursorIndexOfPurchased = cursorIndex;
    cursorIndex = cursor.getColumnIndex("purchase_token");
    int _cursorIndexOfPurchaseToken = cursorIndex;
    cursorIndex = cursor.getColumnIndex("in_progress");
    int _cursorIndexOfInProgress = cursorIndex;
    cursorIndex = cursor.getColumnIndex("reminder_on");
    int _cursorIndexOfReminderOn = cursorIndex;
    // Created with the no-argument constructor, then filled one field at a time.
    PhotoMedicalRecord _entity = new PhotoMedicalRecord();
    final long _tmpId;
    if (_cursorIndexOfId != -1) {
      _tmpId = cursor.getLong(_cursorIndexOfId);
      _entity.id = _tmpId;
    }
    final String _tmpUserId;
    if (_cursorIndexOfUserId != -1) {
      _tmpUserId = cursor.getString(_cursorIndexOfUserId);
      _entity.userId = _tmpUserId;
    }
    final String _tmpFileName;
    if (_cursorIndexOfFileName != -1) {
      _tmpFileName = cursor.getString(_cursorIndexOfFileName);
      _entity.fileName = _tmpFileName;
    }
    final int _tmpKind;
    if (_cursorIndexOfKind != -1) {
      _tmpKind = cursor.getInt(_cursorIndexOfKind);
      _entity.kind = _tmpKind;
    }
    final Long _tmpCreatedAtTimestamp;
    // created_at is a nullable Long, so a NULL cell is detected with isNull and kept as null
    // instead of being read as a number.
    if (_cursorIndexOfCreatedAt == -1) {
      _tmpCreatedAtTimestamp = null;
    } else {
      if (cursor.isNull(_cursorIndexOfCreatedAt)) {
        _tmpCreatedAtTimestamp = null;
      } else {
        _tmpCreatedAtTimestamp = cursor.getLong(_cursorIndexOfCreatedAt);
      }
      _entity.createdAtTimestamp = _tmpCreatedAtTimestamp;
    }
    final String _tmpTitle;
    if (_cursorIndexOfTitle != -1) {
      _tmpTitle = cursor.getString(_cursorIndexOfTitle);
      _entity.title = _tmpTitle;
    }
    final String _tmpComments;
    if (_cursorIndexOfComments != -1) {
      _tmpComments = cursor.getString(_cursorIndexOfComments);
      _entity.comments = _tmpComments;
    }
    final String _tmpRisk;
    if (_cursorIndexOfRisk != -1) {
      _tmpRisk = cursor.getString(_cursorIndexOfRisk);
      _entity.risk = _tmpRisk;
    }
    final String _tmpPredictionResultType;
    if (_cursorIndexOfPredictionResultType != -1) {
      _tmpPredictionResultType = cursor.getString(_cursorIndexOfPredictionResultType);
      _entity.predictionResultType = _tmpPredictionResultType;
    }
    final String _tmpRiskPrediction;
    if (_cursorIndexOfRiskPrediction != -1) {
      _tmpRiskPrediction = cursor.getString(_cursorIndexOfRiskPrediction);
      _entity.riskPrediction = _tmpRiskPrediction;
    }
    // Primitive fields have no null case and are read directly.
    final double _tmpRiskConfidence;
    if (_cursorIndexOfRiskConfidence != -1) {
      _tmpRiskConfidence = cursor.getDouble(_cursorIndexOfRiskConfidence);
      _entity.riskConfidence = _tmpRiskConfidence;
    }
    final int _tmpPurchased;
    if (_cursorIndexOfPurchased != -1) {
      _tmpPurchased = cursor.getInt(_cursorIndexOfPurchased);
      _entity.purchased = _tmpPurchased;
    }
    final String _tmpPurchaseToken;
    if (_cursorIndexOfPurchaseToken != -1) {
      _tmpPurchaseToken = cursor.getString(_cursorIndexOfPurchaseToken);
      _entity.purchaseToken = _tmpPurchaseToken;
    }
    // Stored as 1 or 0; any nonzero value maps to true.
    final boolean _tmpInProgress;
    if (_cursorIndexOfInProgress != -1) {
      final int _tmp;
      _tmp = cursor.getInt(_cursorIndexOfInProgress);
      _tmpInProgress = _tmp != 0;
      _entity.inProgress = _tmpInProgress;
    }
    final boolean _tmpReminderOn;
    if (_cursorIndexOfReminderOn != -1) {
      final int _tmp_1;
      _tmp_1 = cursor.getInt(_cursorIndexOfReminderOn);
      _tmpReminderOn = _tmp_1 != 0;
      _entity.reminderOn = _tmpReminderOn;
    }
    return _entity;
  }
}
