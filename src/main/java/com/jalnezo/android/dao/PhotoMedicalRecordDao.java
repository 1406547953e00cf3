/*
 * Room data access contract for photo_medical_record. Room supplies the abstract insert, delete,
 * update and query methods. deleteWithFile pairs the row delete with removal of the image file on
 * disk. The per-user list queries return records newest first by created_at.
 */
package com.jalnezo.android.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.io.File;
import java.util.List;

@Dao
public abstract class PhotoMedicalRecordDao {

    @Insert
    public abstract long insert(PhotoMedicalRecord photoMedicalRecord);

    @Delete
    public abstract void delete(PhotoMedicalRecord photoMedicalRecord);

    @Update
    public abstract void update(PhotoMedicalRecord photoMedicalRecord);

    /**
     * Deletes the row first, then the file at fileName; the boolean from File.delete is ignored,
     * so a missing file raises no error.
     */
    public void deleteWithFile(PhotoMedicalRecord photoMedicalRecord) {
        this.delete(photoMedicalRecord);
        new File(photoMedicalRecord.fileName).delete();
    }

    @Query("SELECT * FROM photo_medical_record WHERE id = :id")
    public abstract PhotoMedicalRecord get(Long id);

    @Query("SELECT * FROM photo_medical_record WHERE user_id = :userId ORDER BY created_at DESC")
    public abstract List<PhotoMedicalRecord> getAll(String userId);

    /**
     * reminder_on holds 1 or 0, so this keeps only records whose reminder flag is set.
     */
    @Query("SELECT * FROM photo_medical_record WHERE user_id = :userId and reminder_on <> 0 ORDER BY created_at DESC")
    public abstract List<PhotoMedicalRecord> getAllWithNotification(String userId);

    @Query("SELECT count(*) FROM photo_medical_record WHERE user_id = :userId")
    public abstract int countAll(String userId);

    @Query("SELECT count(*) FROM photo_medical_record WHERE user_id = :userId AND prediction_result_type = :predictionResultType")
    public abstract int countPredictionResultType(String userId, String predictionResultType);

    /**
     * Rows whose risk_prediction is NULL make the comparison NULL and are not counted.
     */
    @Query("SELECT count(*) FROM photo_medical_record WHERE user_id = :userId AND risk = :riskLevel AND risk_prediction <> 0")
    public abstract int countRiskLevel(String userId, String riskLevel);

    @Query("SELECT count(*) FROM photo_medical_record WHERE user_id = :userId AND title = :title")
    public abstract int countTitle(String userId, String title);

    @Query("SELECT * FROM photo_medical_record WHERE purchase_token = :purchaseToken")
    public abstract PhotoMedicalRecord getByPurchaseToken(String purchaseToken);
}
