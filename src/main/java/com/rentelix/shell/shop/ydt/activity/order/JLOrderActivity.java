/*
 * Shows a five-tab order screen. Each tab pairs a label in channelList with a prebuilt
 * JLOrderListViewFragment in fragmentList, and the fragment is given a pay-status filter. onCreate
 * reads an optional title, builds the pager and indicator, wires the tab rows, fills both lists
 * and highlights the first tab. A tap on a tab row moves the indicator. A swipe or that move
 * reaches onPageSelected, which stores the index in currentChannel and recolours the tab labels
 * through changeCurrentTab.
 */
package com.rentelix.shell.shop.ydt.activity.order;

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
 * 类描述：订单管理
 */
public class JLOrderActivity extends AppsRootFragmentActivity {

	/**
	 * Taken from the "title" extra when one is present; otherwise it stays null and is still
	 * passed to setNavigationBarTitle.
	 */
	private String title;
	private TextView tabTextView1;
	private TextView tabTextView2;
	private TextView tabTextView3;
	private TextView tabTextView4;
	private TextView tabTextView5;
	/**
	 * Clicking tabLayout1 to tabLayout5 selects pages 0 to 4 in order, and the matching
	 * tabTextView is the one drawn in red.
	 */
	private RelativeLayout tabLayout1;
	private RelativeLayout tabLayout2;
	private RelativeLayout tabLayout3;
	private RelativeLayout tabLayout4;
	private RelativeLayout tabLayout5;
	private TabPageIndicator indicator;
	private ViewPager pager;
	private FragmentPagerAdapter adapter;
	/**
	 * channelList and fragmentList are read by the same index, so entry i of each is the label and
	 * the fragment of page i. The adapter's page count comes from channelList only, so the two
	 * lists must keep the same length.
	 */
	private List<AppsArticle> channelList = new ArrayList<AppsArticle>();
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	/**
	 * Index of the selected page, from 0 to 4. It starts at 0, so the first tab is highlighted
	 * when the screen opens.
	 */
	private int currentChannel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		if (getIntent().getExtras() != null) {
			if(getIntent().getExtras().get("title") != null) {
				this.title = (String) getIntent().getExtras().get("title");
			}
		}
		setNavigationBarTitle(title);
		initBackListener(false);
		// The order matters: initView creates the pager, adapter and indicator that initListener
		// and initChannelData use, and changeCurrentTab runs last so it can highlight the starting
		// tab.
		initView();
		initListener();
		initChannelData();
		changeCurrentTab();
	}

	private void initView() {
		tabLayout1 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.tabLayout1);
		tabLayout2 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.tabLayout2);
		tabLayout3 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.tabLayout3);
		tabLayout4 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.tabLayout4);
		tabLayout5 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.tabLayout5);

		tabTextView1 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.tabTextView1);
		tabTextView2 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.tabTextView2);
		tabTextView3 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.tabTextView3);
		tabTextView4 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.tabTextView4);
		tabTextView5 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.tabTextView5);

		// The adapter is created while channelList is still empty, so the pager has no pages until
		// initChannelData fills the lists and notifies.
		adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// Keeps one page on each side of the current one alive, so nearby order lists are not
		// rebuilt on every swipe.
		pager.setOffscreenPageLimit(1);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		// Every page change, whether from a swipe or from a tab-row click, passes through
		// onPageSelected, and that is where the highlight is kept in step.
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
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	private void initListener() {
		// One listener serves all five rows. It finds the clicked row by comparing references and
		// only moves the indicator. Recolouring follows later through onPageSelected.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v == tabLayout1) {
					indicator.setCurrentItem(0);
				} 
				else if(v == tabLayout2) {
					indicator.setCurrentItem(1);
				} 
				else if(v == tabLayout3) {
					indicator.setCurrentItem(2);
				} 
				else if(v == tabLayout4) {
					indicator.setCurrentItem(3);
				} 
				else if(v == tabLayout5) {
					indicator.setCurrentItem(4);
				}
			}
		};
		tabLayout1.setOnClickListener(listener);
		tabLayout2.setOnClickListener(listener);
		tabLayout3.setOnClickListener(listener);
		tabLayout4.setOnClickListener(listener);
		tabLayout5.setOnClickListener(listener);
	}

	/**
	 * Builds the five labels and five fragments in the same order. Their filters are "" for the 全部
	 * tab, "0" for 待付款, "1" for 待发货, "2" for 待收货, and "3,4" for 已完成, which covers two status
	 * values.
	 */
	private void initChannelData() {
		AppsArticle article1 = new AppsArticle();
		article1.setColumnName("全部");
		AppsArticle article2 = new AppsArticle();
		article2.setColumnName("待付款");
		AppsArticle article3 = new AppsArticle();
		article3.setColumnName("待发货");
		AppsArticle article4 = new AppsArticle();
		article4.setColumnName("待收货");
		AppsArticle article5 = new AppsArticle();
		article5.setColumnName("已完成");
		channelList.add(article1);
		channelList.add(article2);
		channelList.add(article3);
		channelList.add(article4);
		channelList.add(article5);
		JLOrderListViewFragment f1 = new JLOrderListViewFragment();
		f1.setPayStatus("");
		JLOrderListViewFragment f2 = new JLOrderListViewFragment();
		f2.setPayStatus("0");
		JLOrderListViewFragment f3 = new JLOrderListViewFragment();
		f3.setPayStatus("1");
		JLOrderListViewFragment f4 = new JLOrderListViewFragment();
		f4.setPayStatus("2");
		JLOrderListViewFragment f5 = new JLOrderListViewFragment();
		f5.setPayStatus("3,4");
		fragmentList.add(f1);
		fragmentList.add(f2);
		fragmentList.add(f3);
		fragmentList.add(f4);
		fragmentList.add(f5);
		// Both the pager adapter and the indicator are notified after the lists are filled, so the
		// pager and the indicator's tabs now see five pages.
		pager.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
	}

	/**
	 * Draws the selected tab's text in red and the other four in dark gray, then moves the
	 * indicator to the same index. For example, currentChannel 2 makes tabTextView3 red and
	 * selects item 2. Any value outside 0 to 4 reaches default and leaves everything unchanged.
	 */
	private void changeCurrentTab() {
		switch (currentChannel) {
		case 0:
			tabTextView1.setTextColor(getResources().getColor(R.color.color_default_red));
			tabTextView2.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView3.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView4.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView5.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			this.indicator.setCurrentItem(0);
			break;

		case 1:
			tabTextView2.setTextColor(getResources().getColor(R.color.color_default_red));
			tabTextView1.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView3.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView4.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView5.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			this.indicator.setCurrentItem(1);
			break;

		case 2:
			tabTextView3.setTextColor(getResources().getColor(R.color.color_default_red));
			tabTextView1.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView2.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView4.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView5.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			this.indicator.setCurrentItem(2);
			break;

		case 3:
			tabTextView4.setTextColor(getResources().getColor(R.color.color_default_red));
			tabTextView1.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView2.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView3.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView5.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			this.indicator.setCurrentItem(3);
			break;

		case 4:
			tabTextView5.setTextColor(getResources().getColor(R.color.color_default_red));
			tabTextView1.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView2.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView3.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			tabTextView4.setTextColor(getResources().getColor(R.color.color_default_darkgray));
			this.indicator.setCurrentItem(4);
			break;

		default:
			break;
		}
	}

	/**
	 * Hands out the prebuilt fragments from fragmentList instead of creating new ones.
	 * FragmentPagerAdapter calls getItem only when the fragment manager has no fragment yet for
	 * that position.
	 */
	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			AppsLog.e("position", "|" + position);
			AppsArticle article = channelList.get(position);
			// 所有的ListViewFragment都是同一个Class，所以要设置对应的频道对象，才可以在不同的ViewPage显示不同的内容
			JLOrderListViewFragment fragment = (JLOrderListViewFragment) fragmentList.get(position);
			fragment.channelArticle = article;
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The column name becomes the tab text that the indicator draws.
			AppsArticle article = channelList.get(position);
			return article.getColumnName();
		}

		@Override
		public int getCount() {
			// Returns 0 before initChannelData runs and 5 after it.
			return channelList.size();
		}
	}

	/**
	 * Acts only while channelList is empty, which means before initChannelData. After the five
	 * channels are added, a call changes nothing.
	 */
	public void updateUI() {
		if (channelList.size() == 0) {
			pager.setVisibility(View.VISIBLE);
		}
	}
	
}
