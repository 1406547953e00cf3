/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves: a decoded picture and
 * the clockwise rotation (degrees) it needs to be upright.
 */
package io.fotoapparat.result;

import android.graphics.Bitmap;

public final class BitmapPhoto {

    public final Bitmap bitmap;
    public final int rotationDegrees;

    public BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }
}
