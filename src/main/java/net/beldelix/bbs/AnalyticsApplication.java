/*
 * Application class that installs MultiDex when the base context is attached, and lazily creates
 * one Google Analytics tracker shared by the whole app. On that first creation it also copies the
 * stored uid and userTypes from the Profile preferences into Firebase Analytics user properties,
 * using empty strings when they are missing.
 */
package net.beldelix.bbs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsApplication extends MultiDexApplication {

	private Tracker mTracker;

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		// Synchronized, so concurrent callers get one tracker; the user properties are sent only
		// on this first call, not on later calls.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			this.mTracker = analytics.newTracker(R.xml.global_tracker_local);

			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			SharedPreferences profile = getSharedPreferences("Profile", Context.MODE_PRIVATE);

			// Set values
			mFirebaseAnalytics.setUserProperty("client_id", profile.getString("uid", ""));
			mFirebaseAnalytics.setUserProperty("user_types", profile.getString("userTypes", ""));
		}

		return mTracker;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
