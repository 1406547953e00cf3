/*
 * Holds the immutable result of an image classification: risk level, prediction text, confidence
 * and result type. The upload calls of BackendInterface return it.
 */
package com.jalnezo.android.comm;

public class ImagePredictionDto {
	
	public final RiskLevelDto riskLevel;
	public final String riskPrediction;
	public final double riskConfidence;
	public final ImagePredictionResultTypeDto resultType;
	
	public ImagePredictionDto(RiskLevelDto riskLevel, String riskPrediction, double riskConfidence, ImagePredictionResultTypeDto resultType) {
		this.riskLevel = riskLevel;
		this.riskPrediction = riskPrediction;
		this.riskConfidence = riskConfidence;
		this.resultType = resultType;
	}
}
