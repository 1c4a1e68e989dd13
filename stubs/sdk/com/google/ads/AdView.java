// Stand-in for the ad SDK's banner view: an empty View; loadAd shows and fetches nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
