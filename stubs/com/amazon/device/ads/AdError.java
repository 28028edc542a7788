// Stand-in for the Amazon Mobile Ads SDK, which a Unity project brings: why a load failed.
package com.amazon.device.ads;

public class AdError {
	private final String code;
	private final String message;

	AdError(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
