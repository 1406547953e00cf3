/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves: the JPEG quality
 * selectors (Kotlin file class), here only highestQuality().
 */
package io.fotoapparat.selector;

import java.util.Collections;

public final class JpegQualitySelectorsKt {

    private JpegQualitySelectorsKt() {
    }

    public static Selector<Integer> highestQuality() {
        return available -> available.isEmpty() ? null : Collections.max(available);
    }
}
