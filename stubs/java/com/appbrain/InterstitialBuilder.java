// Stand-in for the AppBrain ad SDK's interstitial: no ad is served, so show() answers false.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class InterstitialBuilder {
	public static InterstitialBuilder create() {
		return new InterstitialBuilder();
	}

	public InterstitialBuilder setAdId(AdId adId) {
		return this;
	}

	public InterstitialBuilder setFinishOnExit(Activity activity) {
		return this;
	}

	public boolean show(Context context) {
		// Always false, unlike AppBrain, which answers true when an ad shows.
		return false;
	}
}
