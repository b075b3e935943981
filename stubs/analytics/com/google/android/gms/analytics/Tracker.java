/*
 * Stand-in for com.google.android.gms.analytics.Tracker of the Google Analytics SDK
 * (play-services-analytics), which no public Maven repository serves. It reads the tracker
 * configuration XML (<string name="ga_trackingId">, <integer name="ga_sessionTimeout">,
 * <bool name="ga_autoActivityTracking">, ...) and keeps its values by name; it sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> values = new HashMap<String, String>();

	Tracker(Context context, int configResId) {
		XmlResourceParser parser = context.getResources().getXml(configResId);
		try {
			String name = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					name = parser.getAttributeValue(null, "name");
				} else if (event == XmlPullParser.TEXT && name != null) {
					values.put(name, parser.getText().trim());
				} else if (event == XmlPullParser.END_TAG) {
					name = null;
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad tracker configuration " + configResId, e);
		} finally {
			parser.close();
		}
	}
}
