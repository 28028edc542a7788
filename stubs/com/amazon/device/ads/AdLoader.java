// Stand-in for the Amazon Mobile Ads SDK, which a Unity project brings: how a banner or an
// interstitial loads, with no network. A load answers later on the main looper: it fails while no
// app key is registered, else it loads.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class AdLoader {
	private final Ad ad;
	private final AdProperties.AdType adType;
	AdListener listener;
	boolean loading;
	boolean loaded;

	AdLoader(Ad ad, AdProperties.AdType adType) {
		this.ad = ad;
		this.adType = adType;
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	boolean load() {
		if (AdRegistration.logging) {
			Log.d("AmazonAds", "loadAd " + adType + (AdRegistration.testing ? " (testing)" : "")
					+ (loading ? ": already loading" : ""));
		}
		if (loading) {
			return false;
		}
		loading = true;
		loaded = false;
		post(() -> {
			loading = false;
			String appKey = AdRegistration.appKey;
			loaded = appKey != null && !appKey.isEmpty();
			if (listener == null) {
				return;
			}
			if (loaded) {
				listener.onAdLoaded(ad, new AdProperties(adType));
			} else {
				listener.onAdFailedToLoad(ad, new AdError("NO_APP_KEY", "No app key is registered"));
			}
		});
		return true;
	}
}
