// Stand-in for the ad SDK's banner view: an empty View that takes no room; loadAd shows and
// fetches nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// No ad is ever loaded, so the banner leaves the screen's room to the views beside it.
		setMeasuredDimension(0, 0);
	}
}
