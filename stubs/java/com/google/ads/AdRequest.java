/*
 * Stand-in for the AdMob SDK's AdRequest, which no registry here serves: an ad service is not
 * rebuilt, so a request carries nothing.
 */
package com.google.ads;

public class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * Unlike AdMob's AdRequest, the device is not recorded.
	 */
	public AdRequest addTestDevice(String device) {
		return this;
	}
}
