/*
 * Shows the base dialog's message line and swaps in its own listener type by overriding
 * onUserCancel.
 */
package apps.views;

import android.content.Context;
import android.view.View;

/**
 * 加载中对话框 with a message line (for example "上传中..."). Like AppsLoadingDialog, its listener
 * hears only a cancel by the user.
 */
public class AppsLoadingDialog2 extends AppsLoadingDialog {

	public interface AppsLoadingDialog2Listener {
		public void onCancelLoadingDialog2();
	}

	private AppsLoadingDialog2Listener listener2;

	public AppsLoadingDialog2(Context context, AppsLoadingDialog2Listener listener) {
		// The base gets a null listener; cancels reach listener2 through the onUserCancel override
		// instead.
		super(context, null);
		this.listener2 = listener;
		messageTextView.setText("加载中...");
		messageTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * The text stays for later plain show() calls until it is changed again.
	 */
	public void show(String msg) {
		messageTextView.setText(msg);
		show();
	}

	@Override
	protected void onUserCancel() {
		if (listener2 != null) {
			listener2.onCancelLoadingDialog2();
		}
	}
}
