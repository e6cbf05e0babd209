// Stand-in for the analytics library that MainActivity calls under the lost name com.a.a.a_2: no
// analytics service is rebuilt. It keeps the events it is given and logs them while logging is on.
package com.a.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
	public static final List<String> events = new ArrayList<>();
	private static boolean logEnabled = false;

	public static void a(String event) {
		events.add(event);
		if (logEnabled) Log.i("Analytics", "Event: " + event);
	}

	/**
	 * Start-up builder: a(logEnabled), then a(context, apiKey) starts the analytics.
	 */
	public static class a_3 {
		private boolean log = false;

		public a_3 a(boolean logEnabled) {
			log = logEnabled;
			return this;
		}

		public void a(Context context, String apiKey) {
			logEnabled = log;
			if (logEnabled) Log.i("Analytics", "Started for " + context.getPackageName());
		}
	}
}
