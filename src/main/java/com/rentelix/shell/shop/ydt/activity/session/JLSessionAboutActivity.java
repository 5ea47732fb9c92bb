/*
 * An "About us" screen that fills one text view with the about text of the current member's record
 * from AppsSenderQueue.
 */
package com.rentelix.shell.shop.ydt.activity.session;

import android.os.Bundle;
import android.widget.TextView;

import apps.activity.base.AppsRootActivity;
import apps.common.AppsSenderQueue;
import apps.common.AppsSessionCenter;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

public class JLSessionAboutActivity extends AppsRootActivity {
	private TextView descTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_about);
		setNavigationBarTitle("关于我们");
		initBackListener(false);
		
		descTextView = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.descTextView);
		
		AppsArticle senderInfo = AppsSenderQueue.getInstance().getUserInfo(AppsSessionCenter.getCurrentMemberId(this));
		// With no record for the member, the view keeps whatever text the layout gives it.
		if (senderInfo != null) {
			String html = senderInfo.getObjArticle().getAboutUs();
			// The text is set as a plain string.
			descTextView.setText(html);
		}
	}
	
}
