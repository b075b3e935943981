/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of the Google Analytics SDK
 * (play-services-analytics), which no public Maven repository serves. Only what the app calls:
 * getInstance(Context) and newTracker(int) building a Tracker from a tracker XML resource.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new GoogleAnalytics(context.getApplicationContext());
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker(context, configResId);
	}
}
