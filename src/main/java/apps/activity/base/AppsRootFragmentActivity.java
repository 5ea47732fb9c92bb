/*
 * Base for fragment screens that share the navigation bar. setNavigationBarTitle writes into
 * nav_titleTextView, and initBackListener makes nav_backButton_layout call onBackPressed.
 * onActivityPause and onActivityResume are empty hooks for a tab container to call when it
 * switches away from this panel or back to it. Both bar methods look the views up in the current
 * content view, so they belong after setContentView.
 */
package apps.activity.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import apps.utility.AppsUIFactory;

import com.rentelix.shell.shop.ydt.R;

/**
 * 含 Fragment 页面（ViewPager 标签页）的父类. It has the navigation-bar members of AppsRootActivity
 * and the tab hooks of AppsMainRootActivity. onActivityResult is left to FragmentActivity, which
 * hands fragment results on to the fragments.
 */
public class AppsRootFragmentActivity extends FragmentActivity {

	public void setNavigationBarTitle(String title){
		TextView titleTextView = AppsUIFactory.defaultFactory().findTextViewById(this,R.id.nav_titleTextView);
		titleTextView.setText(title);
	}

	public void initBackListener(final boolean hidden){
		View backButton = AppsUIFactory.defaultFactory().findViewById(this,R.id.nav_backButton_layout,new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
		});

		// hidden true gives GONE, so the button also gives up its space in the bar.
		backButton.setVisibility(hidden? View.GONE:View.VISIBLE);
	}

	/**
	 * 标签容器切走此面板时调用
	 */
	public void onActivityPause(){

	}

	/**
	 * 标签容器切回此面板时调用
	 */
	public void onActivityResume(){

	}
}
