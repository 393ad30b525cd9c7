// Stand-in for the CleverTap SDK, which can't be had here: registering does nothing.
package com.clevertap.android.sdk;

import android.app.Application;

public class ActivityLifecycleCallback {
	/**
	 * Registers nothing, unlike CleverTap.
	 */
	public static void register(Application application) {
	}
}
