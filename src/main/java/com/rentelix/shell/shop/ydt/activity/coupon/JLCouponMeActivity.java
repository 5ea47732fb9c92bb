/*
 * Hosts the member's own coupons as four swipeable tabs, each a JLCouponMeListViewFragment given
 * its own used and endDate values. channelList supplies the tab titles and fragmentList the
 * fragment at the same index, and the pager adapter pairs them by position. Four custom tab
 * layouts above the pager switch pages through the indicator. Each page change stores the index in
 * currentChannel and recolors the tab texts so that only the selected one is red. onCreate runs
 * initView before initChannelData, which fills both lists and then tells the adapter and indicator
 * to recount.
 */
package com.rentelix.shell.shop.ydt.activity.coupon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.activity.base.AppsRootFragmentActivity;
import apps.utility.AppsLog;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的优惠券
 */
public class JLCouponMeActivity extends AppsRootFragmentActivity {
	private TabPageIndicator indicator;

	private ViewPager pager;
	private FragmentPagerAdapter adapter; // PagerAdapter

	private RelativeLayout tabLayout1;
	private RelativeLayout tabLayout2;
	private RelativeLayout tabLayout3;
	private RelativeLayout tabLayout4;

	private TextView tabTextView1;
	private TextView tabTextView2;
	private TextView tabTextView3;
	private TextView tabTextView4;

	/************************ 数据源 ***************************************/
	private List<AppsArticle> channelList = new ArrayList<AppsArticle>();// 已选频道列表
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	/**
	 * Index of the selected tab, from 0 to 3; changeCurrentTab reads it to choose which label is
	 * red.
	 */
	private int currentChannel = 0; // 当前所在频道

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);

		setNavigationBarTitle("我的优惠券");

		initBackListener(false);

		initView();
		initListener();
		initChannelData();

		changeCurrentTab();
	}

	private void initView() {
		tabLayout1 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
				this, R.id.tabLayout1);
		tabLayout2 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
				this, R.id.tabLayout2);
		tabLayout3 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
				this, R.id.tabLayout3);
		tabLayout4 = AppsUIFactory.defaultFactory().findRelativeLayoutById(
				this, R.id.tabLayout4);

		tabTextView1 = AppsUIFactory.defaultFactory().findTextViewById(this,
				R.id.tabTextView1);
		tabTextView2 = AppsUIFactory.defaultFactory().findTextViewById(this,
				R.id.tabTextView2);
		tabTextView3 = AppsUIFactory.defaultFactory().findTextViewById(this,
				R.id.tabTextView3);
		tabTextView4 = AppsUIFactory.defaultFactory().findTextViewById(this,
				R.id.tabTextView4);

		/******************************** 分类 ******************************************/

		adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager);
		// The adapter is attached while channelList is still empty, so the pager starts with zero
		// pages until initChannelData notifies it.
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(1); // 最大缓存页

		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// The listener goes on the indicator rather than the pager, because the indicator takes
		// over the pager's page events in setViewPager and passes them on.
		indicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						currentChannel = position;
						changeCurrentTab();
					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
		pager.setVisibility(View.VISIBLE); // 显示
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	private void initListener() {
		View.OnClickListener tabLayoutClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tab layout maps to a fixed page index from 0 to 3 by identity comparison;
				// other views are ignored.
				if (v == tabLayout1) {
					indicator.setCurrentItem(0);
				} else if (v == tabLayout2) {
					indicator.setCurrentItem(1);
				} else if (v == tabLayout3) {
					indicator.setCurrentItem(2);
				} else if (v == tabLayout4) {
					indicator.setCurrentItem(3);
				}
			}
		};
		tabLayout1.setOnClickListener(tabLayoutClickListener);
		tabLayout2.setOnClickListener(tabLayoutClickListener);
		tabLayout3.setOnClickListener(tabLayoutClickListener);
		tabLayout4.setOnClickListener(tabLayoutClickListener);
	}

	private void initChannelData() {
		AppsArticle article1 = new AppsArticle();
		article1.setColumnName("未使用");

		AppsArticle article2 = new AppsArticle();
		article2.setColumnName("已使用");

		AppsArticle article3 = new AppsArticle();
		article3.setColumnName("已过期");

		AppsArticle article4 = new AppsArticle();
		article4.setColumnName("已失效");

		// The order here sets the tab order and must match fragmentList below, since the adapter
		// reads both lists by the same position.
		channelList.add(article1);
		channelList.add(article2);
		channelList.add(article3);
		channelList.add(article4);

		// Each fragment gets its used and endDate values before being added; the four tabs, in
		// order, get (0,0), (1,0), (0,1) and (3,0).
		JLCouponMeListViewFragment f1 = new JLCouponMeListViewFragment();
		f1.setUsed("0");
		f1.setEndDate("0");
		JLCouponMeListViewFragment f2 = new JLCouponMeListViewFragment();
		f2.setUsed("1");
		f2.setEndDate("0");
		JLCouponMeListViewFragment f3 = new JLCouponMeListViewFragment();
		f3.setUsed("0");
		f3.setEndDate("1");
		JLCouponMeListViewFragment f4 = new JLCouponMeListViewFragment();
		f4.setUsed("3");
		f4.setEndDate("0");

		fragmentList.add(f1);
		fragmentList.add(f2);
		fragmentList.add(f3);
		fragmentList.add(f4);

		// With both lists now holding four entries, these notify calls make the pager and
		// indicator build their pages and tabs.
		pager.setVisibility(View.VISIBLE); // 显示
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	/****************************************** 频道 ********************************************************/

	private void changeCurrentTab() {
		// Any value outside 0 to 3 matches no case and leaves the colors and the page unchanged.
		switch (currentChannel) {
		case 0: {
			tabTextView1.setTextColor(getResources().getColor(
					R.color.color_default_red));
			tabTextView2.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			tabTextView3.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			tabTextView4.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			// Also moves the indicator to this tab, which is how onCreate shows tab 0 as selected
			// at start.
			indicator.setCurrentItem(0);
			break;
		}
		case 1: {
			tabTextView2.setTextColor(getResources().getColor(
					R.color.color_default_red));
			tabTextView1.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			tabTextView3.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			tabTextView4.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			indicator.setCurrentItem(1);
			break;
		}
		case 2: {
			tabTextView3.setTextColor(getResources().getColor(
					R.color.color_default_red));
			tabTextView1.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			tabTextView2.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			tabTextView4.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			indicator.setCurrentItem(2);
			break;
		}
		case 3: {
			tabTextView4.setTextColor(getResources().getColor(
					R.color.color_default_red));
			tabTextView1.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			tabTextView2.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			tabTextView3.setTextColor(getResources().getColor(
					R.color.color_default_darkgray));
			indicator.setCurrentItem(3);
			break;
		}
		}
	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			AppsLog.e("position", "|" + position);
			// Gives the prebuilt fragment at the same index its channel entry and returns that
			// fragment rather than creating a new one; position must be below both list sizes.
			AppsArticle article = channelList.get(position);
			JLCouponMeListViewFragment fragment = (JLCouponMeListViewFragment) fragmentList
					.get(position);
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
			// The page count follows channelList only, so fragmentList must have at least as many
			// entries.
			return channelList.size();
		}
	}

	// 控制该UI显示还是隐藏
	public void updateUI() {
		// Makes the pager visible only when channelList is empty; when it has entries, nothing
		// changes.
		if (channelList.size() == 0) {
			pager.setVisibility(View.VISIBLE);
		}
	}
}
