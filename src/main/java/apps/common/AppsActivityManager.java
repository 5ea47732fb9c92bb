/*
 * Singleton registry of open activities. putActivity adds one, removeActivity drops it,
 * setHomeActivity marks the one to keep, and finishAllButHome finishes every other registered
 * activity that is not already finishing. Every method locks the single instance. An activity
 * stays referenced here until removeActivity is called.
 */
package apps.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的页面，以便一次关闭除首页外的所有页面
 */
public class AppsActivityManager {

	private static AppsActivityManager instance;

	private List<Activity> activities = new ArrayList<Activity>();

	/**
	 * The home container; finishAllButHome keeps it.
	 */
	private Activity homeActivity;

	private AppsActivityManager() {
	}

	public static synchronized AppsActivityManager getInstance() {
		if (instance == null) {
			instance = new AppsActivityManager();
		}
		return instance;
	}

	public synchronized void putActivity(Activity activity) {
		// Duplicates are ignored, so one removeActivity undoes any number of registrations.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public synchronized void setHomeActivity(Activity activity) {
		homeActivity = activity;
	}

	public synchronized void finishAllButHome() {
		// A copy, since a finishing activity removes itself from the list in onDestroy.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			// Compares by reference. With no home set, every registered activity is finished.
			if (activity != homeActivity && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
