package com.admob.android.ads;

/**
 * Stand-in for the ad service's settings; it keeps the test devices and serves no ads.
 */
public class AdManager {

	private static String[] testDevices;

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
