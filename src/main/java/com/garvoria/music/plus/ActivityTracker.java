/*
 * Process-wide static state: an Activity reference plus a millisecond wall-clock timestamp that
 * onUserAction overwrites with the current time.
 */
package com.garvoria.music.plus;

import android.app.Activity;

/**
 * Holds the activity in front and the time of the user's last action.
 */
public class ActivityTracker {
	public static Activity activity = null;
	public static long lastActionTime = 0;

	public static void onUserAction() {
		lastActionTime = System.currentTimeMillis();
	}
}
