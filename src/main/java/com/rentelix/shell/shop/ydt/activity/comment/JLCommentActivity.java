/*
 * Shows a product's reviews in three tabbed pages split by rating, each a
 * JLCommentListViewFragment built with the product id from the "param" extra and a report type of
 * "1", "2" or "3". initView wires the ViewPager to a TabPageIndicator, then initChannelData fills
 * channelList and fragmentList in step, so the adapter reads both at the same position. The three
 * header tabs and the pager stay in sync through currentChannel: a header click moves the
 * indicator, and the page-change listener stores the position and recolours the headers. A posted
 * review comes back through onActivityResult, which raises the matching count on param and reloads
 * every page.
 */
package com.rentelix.shell.shop.ydt.activity.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.activity.base.AppsRootFragmentActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsLog;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>标题: JLCommentActivity.java</p>
 * <p>描述: 商品评论首页界面 </p>
 */
public class JLCommentActivity extends AppsRootFragmentActivity {

	private FragmentPagerAdapter adapter;
	private ViewPager pager;
	private TabPageIndicator indicator;
	/**
	 * Page titles by position. This list must keep the same length and order as fragmentList,
	 * since getItem reads both at one index.
	 */
	private List<AppsArticle> channelList = new ArrayList<AppsArticle>();
	/**
	 * Fragments are made once in initChannelData and handed out by getItem. onActivityResult casts
	 * each one to JLCommentListViewFragment.
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();

	private RelativeLayout tabLayout1;
	private RelativeLayout tabLayout2;
	private RelativeLayout tabLayout3;
	private TextView tabTextView1;
	private TextView tabTextView2;
	private TextView tabTextView3;
	private LinearLayout lineLayout1;
	private LinearLayout lineLayout2;
	private LinearLayout lineLayout3;
	/**
	 * Index of the selected page, 0 to 2. changeCurrentTab has no branch for any other value, so
	 * other values leave the headers as they are.
	 */
	private int currentChannel = 0;

	/**
	 * Product passed in as the "param" extra. Its id and its three rating counts feed the headers
	 * and the fragments, and initChannelData reads it without a null check, so the extra must be
	 * present.
	 */
	private AppsArticle param;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragment manager is not handed the saved fragments: after a recreation the pager
		// shows, and onActivityResult reloads, the fragments initChannelData builds, which know
		// their product and rating.
		super.onCreate(null);
		setContentView(R.layout.activity_comment);

		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().get("param") != null) {
				param = (AppsArticle) getIntent().getExtras().get("param");
			}
		}

		setNavigationBarTitle("商品评论");
		initBackListener(false);

		// Order matters here. initView creates the pager and indicator, and initListener attaches
		// to the tab layouts that initView found. initChannelData then fills the lists and
		// refreshes the adapter, and changeCurrentTab paints tab 0 as selected.
		initView();
		initListener();

		initChannelData();
		changeCurrentTab();
	}

	private void initView() {

		tabLayout1 = AppsUIFactory.defaultFactory().findRelativeLayoutById(JLCommentActivity.this, R.id.tabLayout1);
		tabLayout2 = AppsUIFactory.defaultFactory().findRelativeLayoutById(JLCommentActivity.this, R.id.tabLayout2);
		tabLayout3 = AppsUIFactory.defaultFactory().findRelativeLayoutById(JLCommentActivity.this, R.id.tabLayout3);
		tabTextView1 = AppsUIFactory.defaultFactory().findTextViewById(JLCommentActivity.this, R.id.tabTextView1);
		tabTextView2 = AppsUIFactory.defaultFactory().findTextViewById(JLCommentActivity.this, R.id.tabTextView2);
		tabTextView3 = AppsUIFactory.defaultFactory().findTextViewById(JLCommentActivity.this, R.id.tabTextView3);
		lineLayout1 = AppsUIFactory.defaultFactory().findLinearLayoutById(JLCommentActivity.this, R.id.lineLayout1);
		lineLayout2 = AppsUIFactory.defaultFactory().findLinearLayoutById(JLCommentActivity.this, R.id.lineLayout2);
		lineLayout3 = AppsUIFactory.defaultFactory().findLinearLayoutById(JLCommentActivity.this, R.id.lineLayout3);

		// The adapter starts with zero pages because channelList is still empty. initChannelData
		// later adds three pages and notifies the adapter.
		adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(1);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// The listener goes on the indicator, which passes on the pager's page changes. A swipe or
		// a header click therefore updates currentChannel and the header styling.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentChannel = position;
				changeCurrentTab();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		pager.setVisibility(View.VISIBLE);
		// Both refreshes run with empty lists at this point. initChannelData repeats them once the
		// data exists.
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	private void initListener() {
		// The right-hand nav button opens the review editor for this product. Request code 1111 is
		// the value onActivityResult matches to count the new review.
		AppsUIFactory.defaultFactory().findLinearLayoutById(JLCommentActivity.this, R.id.nav_rightButton_layout,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(JLCommentActivity.this, JLCommentEditActivity.class);
						intent.putExtra("productId", param.getId());
						startActivityForResult(intent, 1111);
					}
				});

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only moves the indicator. Colours and underline change when the resulting
				// page-change callback calls changeCurrentTab.
				if (v == tabLayout1) {
					indicator.setCurrentItem(0);
				} else if (v == tabLayout2) {
					indicator.setCurrentItem(1);
				} else if (v == tabLayout3) {
					indicator.setCurrentItem(2);
				}
			}
		};

		tabLayout1.setOnClickListener(onClick);
		tabLayout2.setOnClickListener(onClick);
		tabLayout3.setOnClickListener(onClick);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or failed edit returns here, without touching the counts or the pages.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 1111:
			// The editor returns 1, 2 or 3, which picks the header of the same number. Any other
			// value changes no count, but the pages are still reloaded.
			int reportType = (Integer) data.getExtras().get("reportType");
			if (reportType == 1) {
				// The stored count is text. It is parsed with a fallback of 0, incremented and
				// written back as text, so "7" becomes "8".
				param.setReportTypeCount1((AppsCommonUtil.objToInt(param.getReportTypeCount1(), 0) + 1) + "");
				tabTextView1.setText("好评（" + param.getReportTypeCount1() + "）");
			} else if (reportType == 2) {
				param.setReportTypeCount2((AppsCommonUtil.objToInt(param.getReportTypeCount2(), 0) + 1) + "");
				tabTextView2.setText("中评（" + param.getReportTypeCount2() + "）");
			} else if (reportType == 3) {
				param.setReportTypeCount3((AppsCommonUtil.objToInt(param.getReportTypeCount3(), 0) + 1) + "");
				tabTextView3.setText("差评（" + param.getReportTypeCount3() + "）");
			}

			// All three pages reload, so the new review appears whichever tab is open.
			for (Fragment fragment : fragmentList) {
				JLCommentListViewFragment fragment2 = (JLCommentListViewFragment) fragment;
				fragment2.reload(true);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 初始化栏目数据
	 */
	private void initChannelData() {

		// Each header shows the rating word plus the count from param, e.g. 好评（12）. A null count
		// would print as "null" through string concatenation.
		tabTextView1.setText("好评（" + param.getReportTypeCount1() + "）");
		tabTextView2.setText("中评（" + param.getReportTypeCount2() + "）");
		tabTextView3.setText("差评（" + param.getReportTypeCount3() + "）");

		AppsArticle article = new AppsArticle();
		article.setColumnName("好评");
		AppsArticle article2 = new AppsArticle();
		article2.setColumnName("中评");
		AppsArticle article3 = new AppsArticle();
		article3.setColumnName("差评");
		// Titles are added in the same order as the fragments below, so index 0 is good, 1 is
		// medium and 2 is bad on both lists and on the headers.
		channelList.add(article);
		channelList.add(article2);
		channelList.add(article3);

		// Report types "1" to "3" match the values the editor returns, so a review posted as type
		// 2 belongs to fragment2's list.
		JLCommentListViewFragment fragment = new JLCommentListViewFragment();
		fragment.setReportType("1");
		fragment.setProductId(param.getId());
		JLCommentListViewFragment fragment2 = new JLCommentListViewFragment();
		fragment2.setReportType("2");
		fragment2.setProductId(param.getId());
		JLCommentListViewFragment fragment3 = new JLCommentListViewFragment();
		fragment3.setReportType("3");
		fragment3.setProductId(param.getId());
		fragmentList.add(fragment);
		fragmentList.add(fragment2);
		fragmentList.add(fragment3);
		pager.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	/**
	 * 切换当前Tab的显示状态
	 */
	private void changeCurrentTab() {
		// Highlights the header at currentChannel in red, greys the other two and shows only its
		// underline. It also pushes the indicator to that page, which is how the call from
		// onCreate selects page 0.
		switch (currentChannel) {
		case 0:
			tabTextView1.setTextColor(getResources().getColor(R.color.color_default_red));
			tabTextView2.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView3.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			lineLayout1.setVisibility(View.VISIBLE);
			lineLayout2.setVisibility(View.GONE);
			lineLayout3.setVisibility(View.GONE);
			indicator.setCurrentItem(0);
			break;
		case 1:
			tabTextView2.setTextColor(getResources().getColor(R.color.color_default_red));
			tabTextView1.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView3.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			lineLayout2.setVisibility(View.VISIBLE);
			lineLayout1.setVisibility(View.GONE);
			lineLayout3.setVisibility(View.GONE);
			indicator.setCurrentItem(1);
			break;
		case 2:
			tabTextView3.setTextColor(getResources().getColor(R.color.color_default_red));
			tabTextView1.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView2.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			indicator.setCurrentItem(2);
			lineLayout3.setVisibility(View.VISIBLE);
			lineLayout1.setVisibility(View.GONE);
			lineLayout2.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * 刷新UI
	 */
	public void updateUI() {
		// Shows the pager only while channelList is empty.
		if (channelList.size() == 0) {
			pager.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Serves the prebuilt fragments rather than creating new ones. The page count follows
	 * channelList.
	 */
	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			AppsLog.e("position", "|" + position);
			AppsArticle article = channelList.get(position);
			JLCommentListViewFragment fragment = (JLCommentListViewFragment) fragmentList.get(position);
			// Gives the fragment its title article before it is returned. FragmentPagerAdapter
			// calls getItem only for positions the fragment manager does not already hold.
			fragment.channelArticle = article;
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			AppsArticle article = channelList.get(position);
			return article.getColumnName();
		}

		@Override
		public int getCount() {
			return channelList.size();
		}
	}

}
