// Stand-in for Google Analytics v2's EasyTracker (not served): records nothing, sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static EasyTracker getTracker() {
		return instance;
	}

	public void setContext(Context context) {
	}

	public void sendView(String screen) {
	}

	public void activityStop(Activity activity) {
	}
}
