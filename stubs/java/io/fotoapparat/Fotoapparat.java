/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves. The camera is a
 * device, so this is a plain stand-in: start/stop/focus do nothing harmful, and takePicture()
 * yields the image file named by the system property "fotoapparat.picture" (decoded with
 * BitmapFactory), or, without that property, a plain mid-grey frame at the chosen resolution.
 * Results are delivered on the main looper, as the library does.
 */
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.FocusResult;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class Fotoapparat {

    /** System property naming the image file that takePicture() returns. */
    public static final String PICTURE_PROPERTY = "fotoapparat.picture";

    private static final String TAG = "Fotoapparat";
    /** Picture sizes the pretend camera offers; the configuration's selector picks one. */
    private static final List<Resolution> PICTURE_SIZES = Arrays.asList(
            new Resolution(640, 480), new Resolution(1280, 960), new Resolution(1600, 1200));
    private static final int FRAME_COLOR = 0xFF808080;

    private final Context context;
    private final CameraView cameraView;
    private UpdateConfiguration configuration = UpdateConfiguration.builder().build();
    private boolean started;

    public Fotoapparat(Context context, CameraView cameraView) {
        this.context = context;
        this.cameraView = cameraView;
    }

    public void updateConfiguration(UpdateConfiguration configuration) {
        this.configuration = configuration;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public PendingResult<FocusResult> focus() {
        return new PendingResult<>(FocusResult.FOCUSED);
    }

    public PhotoResult takePicture() {
        if (!started) {
            Log.w(TAG, "takePicture() called while the camera is not started");
        }
        String path = System.getProperty(PICTURE_PROPERTY);
        Bitmap bitmap;
        if (path != null && !path.isEmpty()) {
            bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
            if (bitmap == null) {
                Log.e(TAG, "Could not decode the picture " + path);
            }
        } else {
            Resolution size = configuration.getPhotoResolution() != null
                    ? configuration.getPhotoResolution().select(PICTURE_SIZES)
                    : null;
            if (size == null) {
                size = PICTURE_SIZES.get(PICTURE_SIZES.size() - 1);
            }
            bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(FRAME_COLOR);
        }
        return new PhotoResult(bitmap == null ? null : new BitmapPhoto(bitmap, 0));
    }
}
