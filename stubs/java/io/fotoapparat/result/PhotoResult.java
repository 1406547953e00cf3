/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves: the picture taken by
 * takePicture(); toBitmap() hands it on as a BitmapPhoto (null if the picture could not be read).
 */
package io.fotoapparat.result;

public class PhotoResult {

    private final BitmapPhoto photo;

    public PhotoResult(BitmapPhoto photo) {
        this.photo = photo;
    }

    public PendingResult<BitmapPhoto> toBitmap() {
        return new PendingResult<>(photo);
    }
}
