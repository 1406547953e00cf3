/*
 * Lists the three risk levels a prediction can report: high, moderate and low.
 */
package com.jalnezo.android.comm;

public enum RiskLevelDto {
	HIGH,
	MODERATE,
	LOW
}
