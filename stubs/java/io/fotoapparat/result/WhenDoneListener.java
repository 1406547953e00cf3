/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves: the callback of
 * PendingResult.whenDone.
 */
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    void whenDone(T result);
}
