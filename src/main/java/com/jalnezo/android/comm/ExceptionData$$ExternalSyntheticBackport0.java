/*
 * Declares an empty final class in the comm package with no members.
 */
package com.jalnezo.android.comm;

public final class ExceptionData$$ExternalSyntheticBackport0 {
}
