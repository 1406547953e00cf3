/*
 * Stand-in for the com.theartofdev.edmodo.cropper crop library, which no registry serves: a small
 * working replacement. It shows the image with its crop window (no touch editing), keeps a crop
 * rect in image pixels (fixed aspect ratio: centred square of the shorter side; else the whole
 * image; setCropRect honoured, clipped to the image) and saveCroppedImageAsync writes that part as
 * JPEG. Loading and saving run at once; the listeners are called posted on the main looper.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a decoded image with a shaded crop window, keeps the crop rect in image pixels, and writes
 * that part as JPEG. setImageUriAsync must load a bitmap first: before that, setCropRect simply
 * returns and saveCroppedImageAsync reports an error. Both async calls report through listeners
 * posted to the main looper.
 */
public class CropImageView extends ImageView {

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    private static final int JPEG_QUALITY = 90;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stored but never read here, so the view never zooms to the crop window as the library does.
     */
    private boolean autoZoomEnabled = true;
    private boolean fixedAspectRatio;
    private Bitmap bitmap;
    private Uri imageUri;
    private Rect cropRect;
    private OnSetImageUriCompleteListener setImageUriCompleteListener;
    private OnCropImageCompleteListener cropImageCompleteListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropImageCompleteListener = listener;
    }

    /** Loads the image and sets the default crop rect; the listener hears of it afterwards. */
    public void setImageUriAsync(Uri uri) {
        Exception error = null;
        try (InputStream in = openInput(uri)) {
            // Decodes at full size with no sample-size reduction, unlike the library, which may
            // subsample large images, so a huge file can use much memory here.
            Bitmap loaded = BitmapFactory.decodeStream(in);
            if (loaded == null) {
                throw new IOException("Cannot decode image " + uri);
            }
            imageUri = uri;
            bitmap = loaded;
            int w = loaded.getWidth();
            int h = loaded.getHeight();
            if (fixedAspectRatio) {
                int side = Math.min(w, h);
                int left = (w - side) / 2;
                int top = (h - side) / 2;
                cropRect = new Rect(left, top, left + side, top + side);
            } else {
                cropRect = new Rect(0, 0, w, h);
            }
            setImageBitmap(loaded);
        } catch (Exception e) {
            error = e;
        }
        final Exception reported = error;
        mainHandler.post(() -> {
            if (setImageUriCompleteListener != null) {
                setImageUriCompleteListener.onSetImageUriComplete(this, uri, reported);
            }
        });
    }

    /** The whole image in its pixels, or null before an image has loaded. */
    public Rect getWholeImageRect() {
        return bitmap == null ? null : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) {
            return;
        }
        Rect clipped = new Rect(rect);
        if (clipped.intersect(getWholeImageRect()) && !clipped.isEmpty()) {
            cropRect = clipped;
            invalidate();
        }
    }

    /** Writes the crop rect's part of the image as JPEG to the Uri, then reports a CropResult. */
    public void saveCroppedImageAsync(Uri saveUri) {
        Exception error = null;
        Rect rect = cropRect == null ? null : new Rect(cropRect);
        try {
            if (bitmap == null || rect == null) {
                throw new IllegalStateException("No image loaded to crop");
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
            try (OutputStream out = openOutput(saveUri)) {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                    throw new IOException("Cannot write JPEG to " + saveUri);
                }
            }
        } catch (Exception e) {
            error = e;
        }
        float[] points = rect == null ? null : new float[] {
                rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
        // Rotation is fixed at 0 and sample size at 1, since this stub neither reads EXIF rotation
        // nor subsamples. The library reports both.
        final CropResult result = new CropResult(imageUri, error == null ? saveUri : null, error,
                points, rect, 0, getWholeImageRect(), 1);
        mainHandler.post(() -> {
            if (cropImageCompleteListener != null) {
                cropImageCompleteListener.onCropImageComplete(this, result);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || cropRect == null) {
            return;
        }
        // Map the crop rect from image pixels to view coordinates, then shade everything outside.
        RectF r = new RectF(cropRect);
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        m.mapRect(r);
        canvas.drawRect(0, 0, getWidth(), r.top, shadePaint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, shadePaint);
        canvas.drawRect(r, borderPaint);
    }

    private InputStream openInput(Uri uri) throws FileNotFoundException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return getContext().getContentResolver().openInputStream(uri);
    }

    private OutputStream openOutput(Uri uri) throws FileNotFoundException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        return getContext().getContentResolver().openOutputStream(uri);
    }

    /** The outcome of a crop: where the image came from and went, the rect, or the error. */
    public static class CropResult {
        private final Uri originalUri;
        private final Uri uri;
        private final Exception error;
        private final float[] cropPoints;
        private final Rect cropRect;
        private final int rotation;
        private final Rect wholeImageRect;
        private final int sampleSize;

        CropResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect,
                int rotation, Rect wholeImageRect, int sampleSize) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
            this.cropPoints = cropPoints;
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.wholeImageRect = wholeImageRect;
            this.sampleSize = sampleSize;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public float[] getCropPoints() {
            return cropPoints;
        }

        public Rect getCropRect() {
            return cropRect;
        }

        public int getRotation() {
            return rotation;
        }

        public Rect getWholeImageRect() {
            return wholeImageRect;
        }

        public int getSampleSize() {
            return sampleSize;
        }
    }
}
