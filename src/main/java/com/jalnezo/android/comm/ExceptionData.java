/*
 * Holds an error's message, error code, HTTP status and a list of detail strings, with a readable
 * text form.
 */
package com.jalnezo.android.comm;

import java.util.LinkedList;
import java.util.List;

public class ExceptionData {
	
	public static final String PAYMENT_REQUIRED = "payment_required";
	
	public final List<String> details = new LinkedList<>();
	public final String errorCode;
	public final int httpCode;
	public final String message;
	
	public ExceptionData(String message, String errorCode, int httpCode) {
		this.message = message;
		this.errorCode = errorCode;
		this.httpCode = httpCode;
	}
	
	@Override
	public String toString() {
		// For example, message "m", code "e", status 400 and details a and b give
		// ExceptionData{message='m', errorCode='e', httpCode=400, details=[a], [b]}.
		return "ExceptionData{" +
				"message='" + message + '\'' +
				", errorCode='" + errorCode + '\'' +
				", httpCode=" + httpCode +
				(details != null ? ", details=[" + String.join("], [", details) + "]}" : "]}");
	}
}
