/*
 * Converts dp sizes to whole pixels using the device's display density.
 */
package apps.utility;

import android.content.Context;

/**
 * dp 与 px 转换
 */
public class AppsPxUtil {

	/**
	 * dp to px with the screen density, rounded: 20dp at density 1.5 gives 30.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest pixel.
		return (int) (dpValue * scale + 0.5f);
	}
}
