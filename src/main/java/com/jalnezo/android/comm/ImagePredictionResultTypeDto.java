/*
 * Lists the kinds of classification result: skin, not skin, or a blurry image.
 */
package com.jalnezo.android.comm;

public enum ImagePredictionResultTypeDto {
	SKIN, NOT_SKIN, BLURRY
}
