package com.galreno.toastic.general;

import android.content.Context;

import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the app's analytics events to Parse Analytics: the category names the event, the
 * action, label and value are its dimensions.
 */
public class EventTracker {

	private final Context context;

	public EventTracker(Context context) {
		this.context = context;
	}

	public void trackEvent(int category, String action, String label, int value) {
		Map<String, String> dimensions = new HashMap<String, String>();
		dimensions.put("action", action);
		dimensions.put("label", label);
		dimensions.put("value", Integer.toString(value));
		ParseAnalytics.trackEventInBackground("category" + category, dimensions);
	}

	public void trackInstall() {
		Map<String, String> dimensions = new HashMap<String, String>();
		dimensions.put("package", context.getPackageName());
		ParseAnalytics.trackEventInBackground("install", dimensions);
	}
}
