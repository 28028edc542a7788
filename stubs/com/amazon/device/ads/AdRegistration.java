// Stand-in for the Amazon Mobile Ads SDK, which a Unity project brings: the app key and the
// logging and testing switches that every load reads.
package com.amazon.device.ads;

public class AdRegistration {
	static String appKey;
	static boolean logging;
	static boolean testing;

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void enableLogging(boolean enable) {
		logging = enable;
	}

	public static void enableTesting(boolean enable) {
		testing = enable;
	}
}
