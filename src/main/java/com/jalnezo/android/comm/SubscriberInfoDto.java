/*
 * Serves as the request body for setSubscriberInfo and carries only the contact-consent flag.
 */
package com.jalnezo.android.comm;

public class SubscriberInfoDto {
	
	public boolean contactConsent;
	
	
}
