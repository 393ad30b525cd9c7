/*
 * Sets up app-wide services once per process: a lifecycle callback registration, the analytics
 * tracker, AppBrain, the shared ImageLoader that PickActivity uses, and a content load from the
 * configured server.
 */
package hu.zaldetra.android;

import android.app.Application;

import com.appbrain.AppBrain;
import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PhotoWarp2Application extends Application {
	private Tracker mTracker;

	@Override
	public void onCreate() {
		// The callback is registered before super.onCreate().
		ActivityLifecycleCallback.register(this);
		super.onCreate();
		getDefaultTracker();
		AppBrain.initApp(this);
		// Configures the ImageLoader singleton with defaults; PickActivity later calls
		// displayImage on it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		Utility.loadContent(getString(R.string.contentServer));
	}

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * 
	 * @return tracker
	 */
	public synchronized Tracker getDefaultTracker() {
		// The tracker is built lazily, only once, and synchronized callers all get the same
		// instance.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.global_tracker);
			mTracker.enableAdvertisingIdCollection(true);
			mTracker.enableExceptionReporting(true);
			mTracker.enableAutoActivityTracking(true);
		}
		return mTracker;
	}
}
