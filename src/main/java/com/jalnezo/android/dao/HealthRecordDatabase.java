/*
 * Declares the Room database jalnezo.db at schema version 8, with the photo_medical_record and
 * location_cache tables and one DAO for each. getInstance chains the seven migrations, so a file
 * at any version from 1 to 7 is stepped forward one version at a time up to 8. A fresh file
 * instead gets the full schema, plus a location_cache row 0 seeded by the onCreate callback. The
 * columns each migration leaves behind must match what the generated implementation validates
 * after migrating, or opening fails.
 */
package com.jalnezo.android.dao;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@androidx.room.Database(entities = {PhotoMedicalRecord.class,LocationCacheEntry.class}, version = 8)
public abstract class HealthRecordDatabase extends RoomDatabase {

	/*
	Instructions for Room database modification:
	1. Modify entities
	2. Increment database version number
	3. Write new migration class and extend current database implementation
	4. Add migration class to builder (in code below)
	*/
	
	// Migrations extend database implementation.
	
	static String TAG = HealthRecordDatabase.class.getName();
	
	// Rebuilds the table rather than using ALTER, because the new NOT NULL columns have no
	// default. Old rows keep their ids and get risk_prediction '', risk_confidence 0 and purchased
	// 1.
	private static final Migration Migration_1_2 = new Migration(1,2) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			db.execSQL("CREATE TABLE `photo_medical_record_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` TEXT, `file_name` TEXT, `created_at` INTEGER, `title` TEXT, `comments` TEXT, `risk` TEXT, `risk_prediction` TEXT, `risk_confidence` REAL NOT NULL, `purchased` INTEGER NOT NULL)");
			db.execSQL("INSERT INTO `photo_medical_record_new` (id, user_id, file_name, created_at, title, comments, risk, risk_prediction, risk_confidence, purchased) SELECT id, user_id, file_name, created_at, title, comments, risk, '', 0, 1 FROM photo_medical_record");
			db.execSQL("DROP TABLE photo_medical_record");
			db.execSQL("ALTER TABLE photo_medical_record_new RENAME TO photo_medical_record");
		}
	};
	private static final Migration Migration_2_3 = new Migration(2,3) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			db.execSQL("ALTER TABLE photo_medical_record ADD purchase_token TEXT");
		}
	};
	private static final Migration Migration_3_4 = new Migration(3,4) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			// A new NOT NULL column needs a DEFAULT so that existing rows have a value, and each
			// old row gets 0.
			db.execSQL("ALTER TABLE photo_medical_record ADD in_progress INTEGER NOT NULL DEFAULT 0");
		}
	};
	private static final Migration Migration_4_5 = new Migration(4,5) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			db.execSQL("ALTER TABLE photo_medical_record ADD prediction_result_type TEXT");
		}
	};
	private static final Migration Migration_5_6 = new Migration(5,6) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			db.execSQL("ALTER TABLE photo_medical_record ADD kind INTEGER NOT NULL DEFAULT 0");
		}
	};
	private static final Migration Migration_6_7 = new Migration(6,7) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			db.execSQL("ALTER TABLE photo_medical_record ADD reminder_on INTEGER NOT NULL DEFAULT 0");
		}
	};
	private static final Migration Migration_7_8 = new Migration(7,8) {
		@Override
		public void migrate(SupportSQLiteDatabase db) {
			// Seeds row 0 as onCreate below does, since that runs only when the file is first
			// created.
			db.execSQL("CREATE TABLE location_cache (id INTEGER PRIMARY KEY NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL)");
			db.execSQL("INSERT INTO location_cache (id, lat, lon) VALUES (0, ?, ?)", new Object[]{47.444519, 19.0331582});
		}
	};
	
	// Each call builds a separate database object, and queries on it may run on the main thread.
	public static HealthRecordDatabase getInstance(Context context) {
		
		return Room.databaseBuilder(context, HealthRecordDatabase.class, "jalnezo.db")
				.allowMainThreadQueries()
				.addMigrations(Migration_1_2, Migration_2_3, Migration_3_4, Migration_4_5, Migration_5_6, Migration_6_7, Migration_7_8)
				.addCallback(new Callback() {
					@Override
					public void onCreate(@NonNull SupportSQLiteDatabase db) {
						// Runs only for a newly created file, after the tables exist, so
						// LocationCacheDao.get finds row 0.
						db.execSQL("INSERT INTO location_cache (id, lat, lon) VALUES (0, 47.444519, 19.0331582)");
					}
				})
				.build();
	}
	
	public abstract PhotoMedicalRecordDao photoMedicalRecordDao();
	
	public abstract LocationCacheDao locationCacheDao();
}
