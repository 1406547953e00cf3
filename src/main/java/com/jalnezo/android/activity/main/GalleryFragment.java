/*
 * Declares an empty class with no fields or methods.
 */
package com.jalnezo.android.activity.main;

public class GalleryFragment {}
