package com.admob.android.ads;

/**
 * Stand-in for the ad service's settings; it serves no ads, so the test devices are not needed.
 */
public class AdManager {

	public static void setTestDevices(String[] devices) {
	}
}
