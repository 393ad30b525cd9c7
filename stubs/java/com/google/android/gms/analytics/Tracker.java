// Stand-in for Google Analytics' Tracker: its settings and hits go nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enabled) {
	}

	public void enableAutoActivityTracking(boolean enabled) {
	}

	/**
	 * Sends nothing, unlike Google Analytics.
	 */
	public void send(Map<String, String> hit) {
	}
}
