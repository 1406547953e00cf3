/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves: the resolution
 * selectors (Kotlin file class), here only highestResolution(), the size with the most pixels.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;

public final class ResolutionSelectorsKt {

    private ResolutionSelectorsKt() {
    }

    public static Selector<Resolution> highestResolution() {
        return available -> {
            Resolution best = null;
            for (Resolution r : available) {
                if (best == null || r.getArea() > best.getArea()) {
                    best = r;
                }
            }
            return best;
        };
    }
}
