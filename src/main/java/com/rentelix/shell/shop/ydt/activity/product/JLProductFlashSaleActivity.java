/*
 * Shows a two-page flash sale screen with a fixed pair of tabs from the layout above a pager,
 * titled from the intent's "title" extra. Both pages are JLProductFlashSaleFragment: the first is
 * set up with "1" and the second with "0" through setIsTimelimitStart. onCreate wires the views,
 * then the tab clicks, then the page data, and finally colours the tab for currentChannel. Swipes
 * and tab taps both reach changeCurrentTab through the indicator's page listener.
 */
package com.rentelix.shell.shop.ydt.activity.product;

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

public class JLProductFlashSaleActivity extends AppsRootFragmentActivity{

    /**
     * The two tabs are fixed views in the layout; a click on one picks page 0 or page 1.
     */
    private RelativeLayout tabLayout1;
    private RelativeLayout tabLayout2;

    private TextView tabTextView1;
    private TextView tabTextView2;

    private ViewPager pager;
    private TabPageIndicator indicator;
    private FragmentPagerAdapter adapter;

    private List<AppsArticle> channelList = new ArrayList<AppsArticle>();
    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    /**
     * 0 for the first page and 1 for the second; changeCurrentTab handles only these two values.
     */
    private int currentChannel = 0;

    /**
     * Stays null when the intent has no "title" extra.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_sale);

        if(getIntent().getExtras() != null && getIntent().getExtras().get("title") != null ){
            title  = (String)getIntent().getExtras().get("title");
        }
        setNavigationBarTitle(title);
        initBackListener(false);

        // initChannelData needs the adapter and indicator that initView creates, and initListener
        // needs the tab layouts that initView finds.
        initView();
        initListener();
        initChannelData();
        changeCurrentTab();
    }


    private void initView(){

        tabLayout1 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.tabLayout1);
        tabLayout2 = AppsUIFactory.defaultFactory().findRelativeLayoutById(this, R.id.tabLayout2);
        tabTextView1 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.tabTextView1);
        tabTextView2 = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.tabTextView2);

        // Created while channelList and fragmentList are still empty; initChannelData fills them
        // and then notifies.
        adapter = new JLProductFlashSaleActivity.TabPageIndicatorAdapter(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(1);
        indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        // Keeps currentChannel and the tab colours in step with the pager, whichever way the page
        // changed.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            public void onPageScrollStateChanged(int state) {
            }
            public void onPageSelected(int pos) {
                currentChannel = pos;
                changeCurrentTab();
            }
        });
        pager.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();
    }

    private void initListener(){

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tab tap only moves the indicator; the recolouring follows from the page-change
                // listener.
                if(view == tabLayout1){
                    indicator.setCurrentItem(0);
                }else if(view == tabLayout2){
                    indicator.setCurrentItem(1);
                }
            }
        };

        tabLayout1.setOnClickListener(listener);
        tabLayout2.setOnClickListener(listener);
    }


    private void initChannelData(){

        //title
        AppsArticle article1 = new AppsArticle();
        article1.setColumnName("抢购进行中");

        AppsArticle article2 = new AppsArticle();
        article2.setColumnName("即将开抢");
        // Titles and fragments are added in the same order. Index 0 pairs "抢购进行中" with the
        // fragment given "1", and index 1 pairs "即将开抢" with the fragment given "0".
        channelList.add(article1);
        channelList.add(article2);

        JLProductFlashSaleFragment f1 =  new JLProductFlashSaleFragment();
        f1.setIsTimelimitStart("1");

        JLProductFlashSaleFragment f2 =  new JLProductFlashSaleFragment();
        f2.setIsTimelimitStart("0");

        fragmentList.add(f1);
        fragmentList.add(f2);
        pager.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();
    }

    private void changeCurrentTab(){
        // Red marks the selected tab and dark gray the other. The indicator is moved to match,
        // which is how onCreate shows page 0 first.
        switch(currentChannel){
            case 0:
                tabTextView1.setTextColor(getResources().getColor(R.color.color_default_red));
                tabTextView2.setTextColor(getResources().getColor(R.color.color_default_darkgray));
                indicator.setCurrentItem(0);
                break;
            case 1:
                tabTextView2.setTextColor(getResources().getColor(R.color.color_default_red));
                tabTextView1.setTextColor(getResources().getColor(R.color.color_default_darkgray));
                indicator.setCurrentItem(1);
                break;
        }
    }

    public void updateUI() {


        // Makes the pager visible only when no channels exist.
        if (channelList.size() == 0) {
            pager.setVisibility(View.VISIBLE);
        }

    }

    class TabPageIndicatorAdapter extends FragmentPagerAdapter {

        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            AppsLog.e("position", "|" + position);
            AppsArticle channel = channelList.get(position);
            JLProductFlashSaleFragment fragment = (JLProductFlashSaleFragment)fragmentList.get(position);
            fragment.channelArticle = channel;
            return fragment;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            AppsArticle articleType = channelList.get(position);
            String title = articleType.getColumnName();
            return title;
        }
        @Override
        public int getCount() {
            // Two pages once initChannelData has run.
            return channelList.size();
        }
    }
}
