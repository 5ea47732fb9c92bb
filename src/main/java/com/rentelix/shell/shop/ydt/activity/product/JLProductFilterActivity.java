/*
 * Shows a filter screen and returns the user's choices to the caller. Its pages are a fixed price
 * page followed by one tag-list page for each parent tag passed in the "tagMap" extra. onCreate
 * runs initView, initListener, initChannelData and changeCurrentTab in that order. The view step
 * creates an empty pager adapter. The data step fills channelList and fragmentList side by side
 * (index 0 is price, each later index a column page) and inflates one custom tab per entry. Page
 * changes, tab taps and the nav right button all work from the shared currentChannel index and
 * these two parallel lists.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.activity.base.AppsRootFragment;
import apps.activity.base.AppsRootFragmentActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsLog;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JLProductFilterActivity extends AppsRootFragmentActivity{

    private ViewPager pager;
    private TabPageIndicator indicator;
    private FragmentPagerAdapter adapter;

    /**
     * channelList and fragmentList are index-aligned: entry i of each is the title and the
     * fragment for page i, and both the pager adapter and the confirm handler rely on that.
     */
    private List<AppsArticle> channelList = new ArrayList<AppsArticle>();
    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    /**
     * Index of the selected page; it starts at the price page.
     */
    private int currentChannel = 0;
    /**
     * Expected to hold "parentTagList" as a list of tag names, plus one list of AppsArticle per
     * name, stored under that name as key. It stays null when the intent has no such extra, which
     * leaves only the price page.
     */
    private Map<String,Object> tagMap = null;

    private LinearLayout tabContentLayout;
    private HorizontalScrollView tabScrollView;


    private List<TextView> tabTextList = new ArrayList<TextView>();

    /**
     * Only size[0] is used, as the width of each inflated tab.
     */
    private int[] size = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pager shows the fragments built here in fragmentList, so none is restored from the
        // saved state of an earlier instance (e.g. before a rotation): confirm reads these.
        super.onCreate(null);
        setContentView(R.layout.activity_product_filter);
        setNavigationBarTitle("筛选");
        initBackListener(false);
        if(getIntent().getExtras() != null && getIntent().getExtras().get("tagMap") != null ){
            tagMap  = (Map<String,Object>)getIntent().getExtras().get("tagMap");
        }

        size = AppsCommonUtil.fitSize(this, 64.0f, 44.0f);

        // Order matters. initChannelData needs the adapter, indicator and tabContentLayout made by
        // initView, and changeCurrentTab colours nothing until initChannelData has filled
        // tabTextList.
        initView();
        initListener();
        initChannelData();
        changeCurrentTab();
    }

    private void initView(){
        tabContentLayout = AppsUIFactory.defaultFactory().findLinearLayoutById(this,R.id.tabContentLayout);
        tabScrollView = (HorizontalScrollView)AppsUIFactory.defaultFactory().findViewById(this, R.id.tabScrollView);

        // The adapter is created while both lists are still empty; initChannelData notifies it
        // once the pages exist.
        adapter = new JLProductFilterActivity.TabPageIndicatorAdapter(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(1);
        indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        // Swiping or tapping to a page updates currentChannel and recolours the tabs, which keeps
        // the custom tab row in step with the pager.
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
        AppsUIFactory.defaultFactory().findLinearLayoutById(this,R.id.nav_rightButton_layout,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm collects the price bounds from page 0 and the ids of every selected tag
                // on the later pages, then returns them to the caller.
                StringBuffer columnBuffer = new StringBuffer();
                String minPrice = "";
                String maxPrice = "";
                for(int i=0;i<fragmentList.size();i++){
                    // These casts depend on initChannelData putting the price fragment at index 0
                    // and only column fragments after it.
                    if(i == 0){
                        JLProductFilterPriceFragment fragment = (JLProductFilterPriceFragment) fragmentList.get(i);
                        minPrice = fragment.getMinPrice();
                        maxPrice = fragment.getMaxPrice();
                    }else{
                        JLProductFilterColumnFragment fragment = (JLProductFilterColumnFragment) fragmentList.get(i);
                        Map<String, AppsArticle> selectMap = fragment.getSelectMap();
                        // getSelectMap returns null for a page whose view was never created,
                        // because its list adapter does not exist yet; such a page adds no ids.
                        if(selectMap != null){
                            Set<String> keySet = selectMap.keySet();
                            for(String key:keySet){
                                AppsArticle column = selectMap.get(key);
                                // Ids are comma-joined with no leading comma, so selections 3 and
                                // then 7 give "3,7". The order within one page follows the
                                // HashMap's key order.
                                if(columnBuffer.length() == 0){
                                    columnBuffer.append(column.getId());
                                }else{
                                    columnBuffer.append(",");
                                    columnBuffer.append(column.getId());
                                }
                            }
                        }
                    }
                }
                // The launching intent is reused as the result data, so any extras it carried,
                // such as tagMap, go back to the caller along with the three new ones.
                Intent intent = getIntent();
                intent.putExtra("minPrice",minPrice);
                intent.putExtra("maxPrice",maxPrice);
                intent.putExtra("productTagIds",columnBuffer.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }


    private void initChannelData(){

        //title
        AppsArticle article1 = new AppsArticle();
        article1.setColumnName("价格");
        channelList.add(article1);
        JLProductFilterPriceFragment priceFragment = new JLProductFilterPriceFragment();
        fragmentList.add(priceFragment);

        // Without tagMap, or without its "parentTagList" entry, only the price page is built.
        List<String> parentTagList = tagMap != null ? (List<String>)tagMap.get("parentTagList") : null;
        if(parentTagList != null){
            for(String parentTag:parentTagList){
                AppsArticle article = new AppsArticle();
                article.setColumnName(parentTag);
                channelList.add(article);
                // Each parent tag name also serves as the key of its own tag list in tagMap.
                List<AppsArticle> tagList = (List<AppsArticle>)tagMap.get(parentTag);
                JLProductFilterColumnFragment columnFragment = new JLProductFilterColumnFragment();
                columnFragment.setColumnList(tagList);
                fragmentList.add(columnFragment);
            }
        }

        // Each tab carries its index as its tag, so one shared listener can move the indicator to
        // the right page.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indicator.setCurrentItem((Integer)view.getTag());
            }
        };
        LayoutInflater inflater = LayoutInflater.from(this);
        for(int i=0;i<channelList.size();i++){
            AppsArticle channel = channelList.get(i);
            View tab = inflater.inflate(R.layout.view_product_filer_tab,null);
            TextView tabTextView =  (TextView)tab.findViewById(R.id.tabTextView);
            tabTextView.setText(channel.getColumnName());
            tabTextList.add(tabTextView);
            tab.setTag(i);
            tab.setOnClickListener(listener);
            tabContentLayout.removeView(tab);
            // Tabs get a fixed width of size[0] and fill the height of the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    size[0],
                    ViewGroup.LayoutParams.MATCH_PARENT);
            tabContentLayout.addView(tab, layoutParams);
        }

        // Now that both lists are filled, the pager and the indicator are told that their page
        // count changed.
        pager.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();
    }

    private void changeCurrentTab(){

        // The selected tab's text turns red and every other tab's dark gray; the indicator is then
        // moved to the same page.
        for(int i=0;i<tabTextList.size();i++){
            TextView tabTextView = tabTextList.get(i);
            if(i == currentChannel){
                tabTextView.setTextColor(getResources().getColor(R.color.color_default_red));
            }else{
                tabTextView.setTextColor(getResources().getColor(R.color.color_default_darkgray));
            }
        }
        indicator.setCurrentItem(currentChannel);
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
            AppsRootFragment subFragment = null;
            if(position == 0){
                AppsArticle channel = channelList.get(position);
                JLProductFilterPriceFragment fragment = (JLProductFilterPriceFragment)fragmentList.get(position);
                fragment.channelArticle = channel;
                subFragment = fragment;
            }else{
                AppsArticle channel = channelList.get(position);
                JLProductFilterColumnFragment fragment = (JLProductFilterColumnFragment)fragmentList.get(position);
                fragment.channelArticle = channel;
                subFragment = fragment;
            }
           return subFragment;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            AppsArticle articleType = channelList.get(position);
            String title = articleType.getColumnName();
            return title;
        }
        @Override
        public int getCount() {
            // The page count follows channelList: one price page plus one page per parent tag.
            return channelList.size();
        }
    }
}
