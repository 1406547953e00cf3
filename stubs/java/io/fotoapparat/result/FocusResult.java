/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves: the outcome of
 * focus(). The stand-in camera is always in focus.
 */
package io.fotoapparat.result;

public final class FocusResult {

    public static final FocusResult FOCUSED = new FocusResult(true);
    public static final FocusResult UNABLE_TO_FOCUS = new FocusResult(false);

    public final boolean focused;

    private FocusResult(boolean focused) {
        this.focused = focused;
    }
}
