package com.jalnezo.android.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.assessment.AssessmentActivity;
import com.jalnezo.android.activity.camera.NewCameraActivity;
import com.jalnezo.android.activity.crop.CropActivity;
import com.jalnezo.android.dao.PhotoMedicalRecord;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Runs the new-photo flow: camera, crop, then a new record that goes to the assessment.
 */
public class PhotoHandler {

    public static final int CAMERA_REQUEST_CODE = 101;
    private static final String TAG = "PhotoHandler";
    private static final String KEY_PHOTO_PATH = "photo_path";

    private final Activity activity;
    private String photoPath;

    /**
     * Takes back the path of a photo in progress from the state that onSaveInstanceState kept, as
     * the camera or crop screen answers a recreated activity.
     */
    public PhotoHandler(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
        photoPath = savedInstanceState == null ? null : savedInstanceState.getString(KEY_PHOTO_PATH);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_PHOTO_PATH, photoPath);
    }

    /**
     * Opens the camera with a new file in the app's storage. The name's five-character prefix is
     * dropped again by the export.
     */
    public void takePhoto() {
        try {
            File photoFile = File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", activity.getFilesDir());
            photoPath = photoFile.getAbsolutePath();
            Intent intent = new Intent(activity, NewCameraActivity.class);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoPath);
            activity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
        } catch (IOException e) {
            Log.e(TAG, "Cannot create the photo file", e);
            Toast.makeText(activity, R.string.error_during_photo_upload, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the new record once a cropped photo is stored, else null.
     */
    public PhotoMedicalRecord handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            CropActivity.start(activity, photoPath);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                return storePhoto(CropImage.getActivityResult(data));
            } else if (resultCode == CropActivity.CROP_IMAGE_ACTIVITY_RESULT_NEW_PHOTO_CODE) {
                takePhoto();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(activity, R.string.error_during_crop, Toast.LENGTH_LONG).show();
            }
        }
        return null;
    }

    private PhotoMedicalRecord storePhoto(CropImage.ActivityResult result) {
        File cropped = new File(result.getUri().getPath());
        try (InputStream in = new FileInputStream(cropped); OutputStream out = new FileOutputStream(photoPath)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot store the cropped photo", e);
            Toast.makeText(activity, R.string.error_during_crop, Toast.LENGTH_LONG).show();
            return null;
        }
        cropped.delete();

        PhotoMedicalRecord photo = new PhotoMedicalRecord();
        photo.userId = JalneZoApplication.getPreferences().getUserId().get();
        photo.fileName = photoPath;
        photo.createdAtTimestamp = System.currentTimeMillis();
        photo.title = activity.getString(R.string.default_photo_title);
        photo.kind = JalneZoApplication.getPreferences().isDermoscopeOn() ? PhotoMedicalRecord.KIND_MICRO : PhotoMedicalRecord.KIND_MACRO;
        photo.id = JalneZoApplication.getDatabase().photoMedicalRecordDao().insert(photo);

        AssessmentActivity.start(activity, photo.id);
        return photo;
    }
}
