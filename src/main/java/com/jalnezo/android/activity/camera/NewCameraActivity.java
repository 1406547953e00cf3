/*
 * Takes one photo and writes it as a centred square JPEG to the path given in the launching intent
 * under MediaStore.EXTRA_OUTPUT. onCreate scales the preview, sets highest JPEG quality and
 * resolution, and asks for camera permission if missing; the camera runs between onStart and
 * onStop, or from the moment permission is granted. The picture button focuses, shoots, crops
 * through cropBitmap, saves, writes the EXIF orientation and finishes with RESULT_OK. The
 * dermoscope preference picks the preview scale, crop size and header title.
 */
package com.jalnezo.android.activity.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.jalnezo.android.JalneZoApplication;
import com.jalnezo.android.R;
import com.jalnezo.android.activity.GenericActivityHeader;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.selector.JpegQualitySelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.FileOutputStream;
import java.io.IOException;

public class NewCameraActivity extends AppCompatActivity {

    /**
     * MACRO values apply with the dermoscope off, MICRO values with it on.
     */
    private final static float MACRO_ZOOM_FACTOR = 2.5f;
    private final static float MACRO_CROP_ZOOM_FACTOR = 2f;
    private final static float MICRO_ZOOM_FACTOR = 1.0f;
    private final static float MICRO_CROP_ZOOM_FACTOR = 1.0f;

    private Fotoapparat fotoapparat;
    private boolean hasCameraPermission;
    private PermissionsDelegate permissionsDelegate;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Mirrors the camera rotation before mapping it to an EXIF tag: 90 gives (360 − 90) % 360 =
     * 270, so ORIENTATION_ROTATE_270, and 0 gives 360 % 360 = 0, so NORMAL. Any result other than
     * 90, 180 or 270 also maps to NORMAL.
     */
    private int getExifOrientation(int orientation) {
        orientation = (360 - orientation) % 360;
        switch (orientation) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 0:
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * The half side is the smaller of the halved (dermoscope) or quartered (macro) dimensions
     * divided by the crop factor. For 4000×3000, macro gives min(1000, 750) / 2 = 375, a 750×750
     * square from (1625, 1125); dermoscope gives min(2000, 1500) / 1 = 1500, a 3000×3000 square
     * from (500, 0). The half side never exceeds half the shorter side, so the square stays inside
     * the bitmap.
     */
    public static Bitmap cropBitmap(Bitmap bitmap) {
        int centerX = bitmap.getWidth() / 2;
        int centerY = bitmap.getHeight() / 2;

        int minCropSize = 0;
        float cropFactor = MACRO_CROP_ZOOM_FACTOR;
        Matrix matrix = new Matrix();
        if (JalneZoApplication.getPreferences().isDermoscopeOn()) {
            minCropSize = Math.min(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            cropFactor = MICRO_CROP_ZOOM_FACTOR;
        } else {
            minCropSize = Math.min(bitmap.getWidth() / 4, bitmap.getHeight() / 4);
        }

        // Half the side length of the centered square crop
        int cropSize = (int)(minCropSize / cropFactor);
        // The matrix is left as identity, so pixels are copied unscaled and unrotated.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap,
                centerX - cropSize, centerY - cropSize,
                cropSize * 2, cropSize * 2, matrix, false);

        return croppedBitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_camera);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        createFotoapparat();
        permissionsDelegate = new PermissionsDelegate(this);
        // Read once here; onStart and onStop touch the camera only when it is true, so
        // onRequestPermissionsResult starts the camera itself after a late grant.
        hasCameraPermission = permissionsDelegate.hasCameraPermission();

        if (!hasCameraPermission) {
            permissionsDelegate.requestCameraPermission();
        }

        findViewById(R.id.picture).setOnClickListener(this::onPictureButtonPressed);
        if (JalneZoApplication.getPreferences().isDermoscopeOn()) {
            ((GenericActivityHeader)findViewById(R.id.header_view))
                    .init(R.string.dermoscopic_camera_title, R.drawable.ic_cam_symbol, null);
        } else {
            ((GenericActivityHeader)findViewById(R.id.header_view))
                    .init(R.string.camera_title, R.drawable.ic_cam_symbol, null);
        }

    }

    /**
     * View scaling enlarges only the on-screen preview; the saved picture keeps full resolution
     * and is cropped in cropBitmap.
     */
    private void createFotoapparat() {

        CameraView cameraView = findViewById(R.id.camera_view);
        if (JalneZoApplication.getPreferences().isDermoscopeOn()) {
            cameraView.setScaleX(MICRO_ZOOM_FACTOR);
            cameraView.setScaleY(MICRO_ZOOM_FACTOR);
        } else {
            cameraView.setScaleX(MACRO_ZOOM_FACTOR);
            cameraView.setScaleY(MACRO_ZOOM_FACTOR);
        }

        fotoapparat = new Fotoapparat(this, cameraView);
        fotoapparat.updateConfiguration(UpdateConfiguration.builder()
                .jpegQuality(JpegQualitySelectorsKt.highestQuality())
                .photoResolution(ResolutionSelectorsKt.highestResolution())
                .build());

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (hasCameraPermission) {
            fotoapparat.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (hasCameraPermission) {
            fotoapparat.stop();
        }
    }

    private void onPictureButtonPressed(View view) {

        String targetFile = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);

        // The shot is taken whatever focusResult holds.
        fotoapparat.focus().whenDone(focusResult -> {
            fotoapparat.takePicture().toBitmap().whenDone(result -> {
                // Without a bitmap nothing is saved and the activity stays open for another try.
                if (result == null) {
                    return;
                }
                mFirebaseAnalytics.logEvent("photo_taken", null);

                try (FileOutputStream out = new FileOutputStream(targetFile)) {

                    Bitmap cropResult = cropBitmap(result.bitmap);
                    cropResult.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    // ExifInterface opens the written JPEG by path, so the rotation is recorded
                    // only as a tag and the pixels stay unrotated.
                    ExifInterface exifInterface = new ExifInterface(targetFile);
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(getExifOrientation(result.rotationDegrees)));
                    exifInterface.saveAttributes();

                } catch (IOException e) {

                    Bundle params = new Bundle();
                    params.putString("message", e.getMessage());
                    mFirebaseAnalytics.logEvent("photo_error", params);

                    e.printStackTrace();
                    // No result is set, so the caller gets RESULT_CANCELED and takes no broken
                    // photo on.
                    finish();
                    return;
                }

                // Only the result code is set; the caller already knows the path it passed in.
                setResult(RESULT_OK);
                finish();
            });
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
            mFirebaseAnalytics.logEvent("camera_pemission_approved", null);
            hasCameraPermission = true;
            fotoapparat.start();
        } else {
            // On denial the camera stays stopped and no new request is made; the hint text asks
            // for permission instead.
            mFirebaseAnalytics.logEvent("camera_pemission_denied", null);
            TextView hintTextView = findViewById(R.id.hintTextView);
            hintTextView.setText(R.string.request_permission);
        }
    }
}
