/*
 * Stand-in for Google Analytics' EasyTracker, which no registry here serves: an analytics service
 * is not rebuilt, so activity starts and stops are accepted and nothing is sent.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	/**
	 * Unlike Google Analytics, this sends no screen view.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
