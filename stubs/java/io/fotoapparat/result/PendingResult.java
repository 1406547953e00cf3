/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves: a result that is
 * handed to a WhenDoneListener posted on the main looper, as the library delivers its results.
 */
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<T> {

    private final T value;

    public PendingResult(T value) {
        this.value = value;
    }

    public void whenDone(WhenDoneListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.whenDone(value));
    }
}
