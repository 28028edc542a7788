// Stand-in for the Amazon Mobile Ads SDK, which a Unity project brings: no targeting is applied.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
