/*
 * Reports whether this build is the free variant, and always answers true.
 */
package com.jalnezo.android;

public class ProductFlavor {
    public static boolean isFree() {
        return true;
    }
}
