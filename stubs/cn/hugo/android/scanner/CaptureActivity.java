/*
 * Stand-in for cn.hugo.android.scanner.CaptureActivity, the QR-code scanner screen of an outside
 * library that no package registry serves. Written from the app's calls only. The scanner is a
 * device (a camera) and is not rebuilt: the screen closes at once with RESULT_CANCELED, so the
 * caller keeps what it has. A scanned code (RESULT_OK with the String extra "code") can only be
 * supplied by the host, e.g. a test through Robolectric's activity-result mechanisms.
 */
package cn.hugo.android.scanner;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
