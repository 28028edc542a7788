// Stand-in for the Amazon Mobile Ads SDK, which a Unity project brings: a full-screen ad. A loaded
// ad shows once; the player closing it is reported later on the main looper.
package com.amazon.device.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	private final AdLoader loader = new AdLoader(this, AdProperties.AdType.INTERSTITIAL);

	public InterstitialAd(Activity activity) {
	}

	public void setListener(AdListener listener) {
		loader.listener = listener;
	}

	public boolean isLoading() {
		return loader.loading;
	}

	public boolean loadAd() {
		return loader.load();
	}

	public boolean showAd() {
		if (!loader.loaded) {
			return false;
		}
		loader.loaded = false;
		AdLoader.post(() -> {
			if (loader.listener != null) {
				loader.listener.onAdDismissed(this);
			}
		});
		return true;
	}
}
