// Stand-in for the Amazon Mobile Ads SDK, which a Unity project brings: a banner view. A click
// expands the ad, the next one collapses it.
package com.amazon.device.ads;

import android.content.Context;
import android.view.View;

public class AdLayout extends View implements Ad {
	private final AdLoader loader = new AdLoader(this, AdProperties.AdType.BANNER);
	private boolean expanded;

	public AdLayout(Context context) {
		super(context);
	}

	public void setListener(AdListener listener) {
		loader.listener = listener;
	}

	public boolean isLoading() {
		return loader.loading;
	}

	public boolean loadAd(AdTargetingOptions options) {
		return loader.load();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// a standard banner: the width it is given, 50dp high
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				Math.round(50 * getResources().getDisplayMetrics().density));
	}

	@Override
	public boolean performClick() {
		expanded = !expanded;
		if (loader.listener != null) {
			if (expanded) {
				loader.listener.onAdExpanded(this);
			} else {
				loader.listener.onAdCollapsed(this);
			}
		}
		return super.performClick();
	}
}
