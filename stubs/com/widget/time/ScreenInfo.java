/*
 * Stand-in for com.widget.time.ScreenInfo of the outside wheel time-picker code, which no
 * package registry serves. Written from the app's calls only: the screen size in pixels.
 */
package com.widget.time;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenInfo {

	private final DisplayMetrics metrics;

	public ScreenInfo(Activity activity) {
		metrics = activity.getResources().getDisplayMetrics();
	}

	public int getHeight() {
		return metrics.heightPixels;
	}
}
