// Stand-in for the AppBrain ad SDK, which can't be had here: its start-up calls do nothing.
package com.appbrain;

import android.content.Context;

public class AppBrain {
	/**
	 * Does nothing here, unlike AppBrain, which starts its SDK.
	 */
	public static void initApp(Context context) {
	}

	public static void init(Context context) {
	}
}
