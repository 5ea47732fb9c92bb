/*
 * An activity with no behaviour of its own: it only runs the base onCreate, and it sets no layout
 * and keeps no state.
 */
package apps.share.qq;

import android.app.Activity;
import android.os.Bundle;

public class ReturnActivity extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
