/*
 * Looks up views in an Activity's layout by id and returns them cast to the widget type each
 * method names, optionally attaching a click listener. One shared instance is handed out by
 * defaultFactory. It holds no state, so every method simply forwards to Activity.findViewById.
 */
package apps.utility;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 查找页面控件
 */
public class AppsUIFactory {

	/**
	 * Created on the first defaultFactory call and never replaced afterwards.
	 */
	private static AppsUIFactory factory;

	private AppsUIFactory() {
	}

	/**
	 * synchronized so that two threads calling at once cannot create two instances.
	 */
	public static synchronized AppsUIFactory defaultFactory() {
		if (factory == null) {
			factory = new AppsUIFactory();
		}
		return factory;
	}

	public View findViewById(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/**
	 * Sets the click listener (null allowed) on the view found and returns the view.
	 */
	public View findViewById(Activity activity, int id, View.OnClickListener listener) {
		View view = activity.findViewById(id);
		// An id missing from the layout gives null, which is returned without setting any
		// listener.
		if (view != null) {
			view.setOnClickListener(listener);
		}
		return view;
	}

	public TextView findTextViewById(Activity activity, int id) {
		// A cast of null passes, so a missing id returns null; a view of another type throws
		// ClassCastException.
		return (TextView) activity.findViewById(id);
	}

	public RelativeLayout findRelativeLayoutById(Activity activity, int id) {
		return (RelativeLayout) activity.findViewById(id);
	}

	public Button findButtonById(Activity activity, int id) {
		return (Button) activity.findViewById(id);
	}

	public Button findButtonById(Activity activity, int id, View.OnClickListener listener) {
		// Goes through the listener overload, so the same null handling applies; the cast happens
		// after the listener is set.
		return (Button) findViewById(activity, id, listener);
	}

	public LinearLayout findLinearLayoutById(Activity activity, int id) {
		return (LinearLayout) activity.findViewById(id);
	}

	public LinearLayout findLinearLayoutById(Activity activity, int id, View.OnClickListener listener) {
		return (LinearLayout) findViewById(activity, id, listener);
	}

	public EditText findEditTextById(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	public ImageView findImageViewById(Activity activity, int id) {
		return (ImageView) activity.findViewById(id);
	}

	public ScrollView findScrollViewById(Activity activity, int id) {
		return (ScrollView) activity.findViewById(id);
	}

	public WebView findWebViewById(Activity activity, int id) {
		return (WebView) activity.findViewById(id);
	}
}
