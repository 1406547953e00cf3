/*
 * Lets the user crop one image file and returns the outcome to the caller. start passes the file
 * path as an extra under the cropper library's request code, and onCreate loads that file into the
 * CropImageView asynchronously. Pressing the assessment button saves the crop to a temp file. The
 * library's completion callback, onCropComplete, then wraps the result and finishes with RESULT_OK
 * or the library error code. The new-picture button instead finishes with a result code of its
 * own.
 */
package com.jalnezo.android.activity.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.GenericActivityHeader;
import com.google.android.material.button.MaterialButton;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

public class CropActivity extends AppCompatActivity {
    /**
     * Result code for a retake request, which lets the caller tell it apart from a finished crop.
     */
    public static int CROP_IMAGE_ACTIVITY_RESULT_NEW_PHOTO_CODE = 299;

    private static final String PARAM_PATH = "path";

    private CropImageView cropImageView;

    public static void start(Activity parent, String path) {
        Intent intent = new Intent(parent, CropActivity.class);
        intent.putExtra(PARAM_PATH, path);
        // Reuses the cropper's own request code, so a caller can handle this result as it would
        // the library's crop activity.
        parent.startActivityForResult(intent, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    private String getPhotoPath() {
        return getIntent().getStringExtra(PARAM_PATH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        cropImageView = findViewById(R.id.cropImageView);
        // Auto-zoom off keeps the image scale unchanged while the crop window is resized; the
        // fixed aspect ratio keeps the window's proportions while it is dragged.
        cropImageView.setAutoZoomEnabled(false);
        cropImageView.setFixedAspectRatio(true);
        // Loading is asynchronous, so the listener set below runs only after it finishes.
        cropImageView.setImageUriAsync(Uri.fromFile(new File(getPhotoPath())));
        cropImageView.setOnCropImageCompleteListener(this::onCropComplete);

        // With the dermoscope preference on, once the image loads without error the crop window is
        // set to the whole image rectangle instead of the default window.
        if (JalneZoApplication.getPreferences().isDermoscopeOn()){
            cropImageView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
                @Override
                public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
                    if (error == null) {
                        view.setCropRect(view.getWholeImageRect());
                    }
                }
            });
        }

        MaterialButton newPictureButton = findViewById(R.id.new_picture_button);
        newPictureButton.setOnClickListener(this::onNewPictureButtonPressed);
        // A null transformation method shows the label exactly as written instead of in the button
        // style's capitals.
        newPictureButton.setTransformationMethod(null);

        MaterialButton assessmentButton = findViewById(R.id.assessment_button);
        assessmentButton.setOnClickListener(this::onAssessmentButtonPressed);
        assessmentButton.setTransformationMethod(null);

        GenericActivityHeader headerView = findViewById(R.id.header_view);
        headerView.init(R.string.crop_title, R.drawable.ic_crop_symbol);
    }

    // region Button Actions

    private void onCropComplete(CropImageView view, CropImageView.CropResult result) {
        // Repackages the view's result in the form the library's crop activity returns, stored
        // under CROP_IMAGE_EXTRA_RESULT, so the caller can read it the same way.
        CropImage.ActivityResult wrappedResult =
                new CropImage.ActivityResult(
                        result.getOriginalUri(),
                        result.getUri(),
                        result.getError(),
                        result.getCropPoints(),
                        result.getCropRect(),
                        result.getRotation(),
                        result.getWholeImageRect(),
                        result.getSampleSize());

        Intent resultIntent = new Intent();
        // Copies the launching extras, path included, into the result so the caller knows which
        // file was cropped.
        resultIntent.putExtras(getIntent());
        resultIntent.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, wrappedResult);
        // A non-null error in the crop result selects the library error code instead of RESULT_OK.
        setResult(result.getError() == null ? Activity.RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, resultIntent);
        finish();
    }

    private void onAssessmentButtonPressed(View view) {
        try {
            // Creates an empty, uniquely named file in the cache directory; the save fills it in
            // the background and then triggers onCropComplete.
            File cropped = File.createTempFile("cropped", "jpg", getCacheDir());
            cropImageView.saveCroppedImageAsync(Uri.fromFile(cropped));
        } catch (IOException ex) {
            // If the temp file cannot be created, nothing is saved: the result carries only the
            // exception, with zero rotation and sample size, and the activity finishes with the
            // error code.
            CropImage.ActivityResult wrappedResult =
                    new CropImage.ActivityResult(
                            null,
                            null,
                            ex,
                            null,
                            null,
                            0,
                            null,
                            0);

            Intent resultIntent = new Intent();
            resultIntent.putExtras(getIntent());
            resultIntent.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, wrappedResult);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, resultIntent);
            finish();
        }
    }

    private void onNewPictureButtonPressed(View view) {
        // No result intent is attached, so the caller receives this code with null data.
        setResult(CROP_IMAGE_ACTIVITY_RESULT_NEW_PHOTO_CODE);
        finish();
    }

    // endregion Button Actions
}
