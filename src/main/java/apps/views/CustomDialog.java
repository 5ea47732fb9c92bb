/*
 * Builder collects the title, message and button settings, and create builds the whole dialog in
 * code. The result is a white rounded panel holding an optional bold title, the message and a row
 * of equal-width buttons. It sits in a transparent window sized to 80% of the screen width. Each
 * click handler closes over the dialog and its DialogInterface button code, so listeners receive
 * the same arguments as with a standard AlertDialog.
 */
package apps.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示框：a title, a message and up to two buttons, built with CustomDialog.Builder. A button runs
 * its listener with this dialog (the listener dismisses it), or just dismisses it if it has none.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		/**
		 * 0 means no title, since valid resource ids are never 0.
		 */
		private int titleResId = 0;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleResId) {
			this.titleResId = titleResId;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// Must come before setContentView, or requestWindowFeature throws.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			float density = context.getResources().getDisplayMetrics().density;
			int padding = (int) (16 * density);
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Bottom padding is halved, e.g. at density 2: 32px on three sides and 16px below.
			layout.setPadding(padding, padding, padding, padding / 2);
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.WHITE);
			background.setCornerRadius(8 * density);
			layout.setBackgroundDrawable(background);

			if (titleResId != 0) {
				TextView titleTextView = new TextView(context);
				titleTextView.setText(titleResId);
				titleTextView.setTextSize(18);
				titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
				titleTextView.setTextColor(Color.BLACK);
				layout.addView(titleTextView);
			}

			TextView messageTextView = new TextView(context);
			// A null message leaves the text empty, while its padding still takes space.
			messageTextView.setText(message);
			messageTextView.setTextSize(16);
			messageTextView.setTextColor(Color.DKGRAY);
			messageTextView.setPadding(0, padding, 0, padding);
			layout.addView(messageTextView);

			LinearLayout buttonLayout = new LinearLayout(context);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Negative is added first, so it sits left of positive; a button whose text is null is
			// left out.
			if (negativeText != null) {
				addButton(dialog, buttonLayout, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			}
			if (positiveText != null) {
				addButton(dialog, buttonLayout, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			}
			layout.addView(buttonLayout);

			dialog.setContentView(layout);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Width is 80% of the screen, e.g. 864px on a 1080px-wide screen; height follows the
			// content.
			dialog.getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			return dialog;
		}

		private void addButton(final CustomDialog dialog, LinearLayout buttonLayout, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(context);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// With a listener the dialog stays open until the listener dismisses it.
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
			// Width 0 with weight 1 splits the row equally, and a single button fills it.
			buttonLayout.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}
}
