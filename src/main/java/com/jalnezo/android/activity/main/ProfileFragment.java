/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.jalnezo.android.activity.main;

public class ProfileFragment {
}
