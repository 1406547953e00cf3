/*
 * Room entity for one photo record per row of photo_medical_record, holding the image file path,
 * owner, capture time, assessment strings and purchase data. Enum-like data are kept as plain
 * columns. The purchase state is stored as its ordinal in purchased, while the prediction type and
 * risk are stored as enum names. The accessor methods convert between these stored forms and the
 * enums. Equality and hashing use only the id.
 */
package com.jalnezo.android.dao;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.jalnezo.android.comm.ImagePredictionResultTypeDto;
import com.jalnezo.android.comm.RiskLevelDto;

import java.util.Objects;

@Entity(tableName = "photo_medical_record")
public class PhotoMedicalRecord {

    /**
     * Values meant for kind; the field itself is a plain int and nothing here limits it to these
     * two.
     */
    public static final int KIND_MACRO = 0;
    public static final int KIND_MICRO = 1;

    /**
     * Zero means not yet inserted; the insert statement turns 0 into NULL so the database assigns
     * the id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "user_id")
    public String userId;

    @ColumnInfo(name = "file_name")
    public String fileName;

    @ColumnInfo(name = "kind")
    public int kind;

    @ColumnInfo(name = "created_at")
    public Long createdAtTimestamp;

    public String title;

    public String comments;

    public String risk;

    @ColumnInfo(name = "prediction_result_type")
    public String predictionResultType;

    @ColumnInfo(name = "risk_prediction")
    public String riskPrediction;

    @ColumnInfo(name = "risk_confidence")
    public double riskConfidence;

    public int purchased;

    @ColumnInfo(name = "purchase_token")
    public String purchaseToken;

    @ColumnInfo(name = "in_progress")
    public boolean inProgress;

    @ColumnInfo(name = "reminder_on")
    public boolean reminderOn;

    /**
     * Indexes values() by the stored ordinal, e.g. 3 gives PENDING; a value outside 0..3 throws
     * ArrayIndexOutOfBoundsException, and reordering the enum changes what stored rows mean.
     */
    public PurchaseState getPurchaseState() {
        return PurchaseState.values()[purchased];
    }

    public void setPurchaseState(PurchaseState purchaseState) {
        purchased = purchaseState.ordinal();
    }

    /**
     * Stores the constant name; a null argument throws NullPointerException.
     */
    public void setPredictionResultType(ImagePredictionResultTypeDto resultDto) {
        predictionResultType = resultDto.name();
    }

    public ImagePredictionResultTypeDto getPredictionResultType() {
        if (predictionResultType == null) {
            return null;
        }
        // Throws IllegalArgumentException if the stored text is not one of the constant names.
        return ImagePredictionResultTypeDto.valueOf(predictionResultType);
    }

    public RiskLevelDto getRiskLevel() {
        if (risk == null) {
            return null;
        }
        return RiskLevelDto.valueOf(risk);
    }

    /**
     * Also true when no prediction type is stored, since null differs from SKIN.
     */
    public boolean isPrefiltered() {
        return getPredictionResultType() != ImagePredictionResultTypeDto.SKIN;
    }

    /**
     * An assessment exists as soon as any risk text is stored, whether or not it parses in
     * getRiskLevel.
     */
    public boolean hasAssessment() {
        return risk != null;
    }

    @Override
    public String toString() {
        return "PhotoMedicalRecord{" +
                "id=" + id +
                ", userId='" + userId + '\'' +
                ", fileName='" + fileName + '\'' +
                ", kind=" + kind +
                ", createdAtTimestamp=" + createdAtTimestamp +
                ", title='" + title + '\'' +
                ", comments='" + comments + '\'' +
                ", risk='" + risk + '\'' +
                ", predictionResultType='" + predictionResultType + '\'' +
                ", riskPrediction='" + riskPrediction + '\'' +
                ", riskConfidence=" + riskConfidence +
                ", purchased=" + purchased +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", inProgress=" + inProgress +
                ", reminderOn=" +reminderOn+
                '}';
    }

    /**
     * Two records not yet inserted both have id 0 and therefore compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhotoMedicalRecord that = (PhotoMedicalRecord) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
