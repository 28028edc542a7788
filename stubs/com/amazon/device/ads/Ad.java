// Stand-in for the Amazon Mobile Ads SDK, which a Unity project brings: an ad, banner or interstitial.
package com.amazon.device.ads;

public interface Ad {
}
