/*
 * Builds its panel in code: a vertical layout with a ProgressBar and a hidden message TextView, on
 * a translucent rounded background inside a transparent window. Cancel reporting rests on two
 * overrides. setCancelable records the flag, and onBackPressed calls onUserCancel only when that
 * flag is set; subclasses override onUserCancel to route the event.
 */
package apps.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：a spinner on a dark rounded panel. The listener hears only when the user cancels it
 * (back key while cancelable), not when the page closes it with cancel() or dismiss().
 */
public class AppsLoadingDialog extends Dialog {

	public interface AppsLoadingDialogListener {
		public void onCancelLoadingDialog();
	}

	private AppsLoadingDialogListener listener;
	/**
	 * Tracks the value last passed to setCancelable, defaulting to true like Dialog's own flag.
	 */
	private boolean cancelable = true;
	protected TextView messageTextView;

	public AppsLoadingDialog(Context context, AppsLoadingDialogListener listener) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		float density = context.getResources().getDisplayMetrics().density;
		// 20dp in pixels, e.g. 40px at density 2; half of it spaces the message below the spinner.
		int padding = (int) (20 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		// Alpha CC is 204 of 255, about 80% opaque black.
		background.setColor(0xCC000000);
		background.setCornerRadius(8 * density);
		layout.setBackgroundDrawable(background);

		layout.addView(new ProgressBar(context));
		messageTextView = new TextView(context);
		messageTextView.setTextColor(Color.WHITE);
		messageTextView.setPadding(0, padding / 2, 0, 0);
		// Hidden here; AppsLoadingDialog2 fills it and shows it.
		messageTextView.setVisibility(View.GONE);
		layout.addView(messageTextView);

		setContentView(layout);
		// A transparent window lets only the rounded panel show.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touches outside never close it, so the back key is the only way the user can cancel it.
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		cancelable = flag;
	}

	@Override
	public void onBackPressed() {
		// super cancels the dialog only when cancelable; the listener is told afterwards, under
		// the same condition.
		super.onBackPressed();
		if (cancelable) {
			onUserCancel();
		}
	}

	protected void onUserCancel() {
		if (listener != null) {
			listener.onCancelLoadingDialog();
		}
	}
}
