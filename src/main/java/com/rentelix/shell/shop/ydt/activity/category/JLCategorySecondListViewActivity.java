/*
 * Shows the brand categories under one parent category, taken from the application's category
 * list, with an A to Z plus # index bar beside the list. onCreate reads the list and the parent
 * from the launching intent. initView then wires the adapter, builds the index bar, writes each
 * article's pinyin fields through sortIndex, rebuilds newList and originNewList through sortList,
 * and maps each letter to a list position in initMap. Touching the index bar scrolls the list to
 * the mapped position and shows the letter in a popup text view; tapping a row opens the product
 * list for that article.
 */
package com.rentelix.shell.shop.ydt.activity.category;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import apps.activity.base.AppsRootActivity;
import apps.utility.AppsCommonUtil;
import apps.utility.AppsLog;
import apps.utility.AppsPxUtil;
import apps.utility.AppsStringHelper;
import apps.utility.AppsUIFactory;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.AppsApplication;
import com.rentelix.shell.shop.ydt.R;
import com.rentelix.shell.shop.ydt.activity.product.JLProductListViewActivity;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * 品牌分类列表
 */
public class JLCategorySecondListViewActivity extends AppsRootActivity {

    private PullToRefreshListView categoryListView;

    private JLCategorySecondListViewAdapter adapter;

    //父菜单
    private AppsArticle parentArticle;
    //菜单列表
    private List<AppsArticle> categoryList = new ArrayList<AppsArticle>();

    private LinearLayout layoutIndex;
    private TextView tv_show;

    /**
     * Height in pixels of one letter row in the index bar. It is set once in onWindowFocusChanged
     * and used both to lay out the letters and to turn a touch y into a letter index.
     */
    private int height;

    /**
     * Maps an index letter to the first list position whose first letter matches. Letters with no
     * match have no key, so touches on them do nothing.
     */
    private HashMap<String, Integer> selector = new HashMap<String, Integer>();
    /**
     * The 27 index labels in display order; their count divides the available height and bounds
     * the touch index.
     */
    private String[] indexStr = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z", "#" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_category_second_list);

        // The categoryList extra only signals that the list should be loaded; its contents come
        // from the application object, not from the intent.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("categoryList") != null) {
                categoryList.clear();
                AppsApplication app = (AppsApplication) getApplication();
                categoryList.addAll(app.getCategoryList());
            }
            if (getIntent().getExtras().get("parentArticle") != null) {
                parentArticle = (AppsArticle) getIntent().getExtras().get("parentArticle");
            }
        }

        // parentArticle is read here without a null check, so callers must pass the parentArticle
        // extra.
        setNavigationBarTitle(parentArticle.getTitle());
        initBackListener(false);
        initView();
        initListener();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * 控件初始化
     */
    private void initView() {
        // The adapter is built once on categoryList, the same list the click listener indexes, so
        // a clicked position names the row that was shown.
        if (adapter == null) {
            adapter = new JLCategorySecondListViewAdapter(this, 0, 0, categoryList);
        }

        categoryListView = (PullToRefreshListView) AppsUIFactory.defaultFactory().findViewById(this, R.id.category_list_view);
        // Scroll-to-load and pull-to-refresh are both off, so the list only ever shows the
        // categories loaded in onCreate.
        categoryListView.setScrollLoadEnabled(false);
        // 取消下拉刷新
        categoryListView.setPullRefreshEnabled(false);
        categoryListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
        categoryListView.getRefreshableView().setDivider(null);
        // 设置ListView的分割线的高度
        categoryListView.getRefreshableView().setDividerHeight(0);
        categoryListView.getRefreshableView().setAdapter(adapter);
        categoryListView.getRefreshableView().setFadingEdgeLength(0);
        categoryListView.setIsLastPage(isLastPage());

        adapter.notifyDataSetChanged();

        layoutIndex = AppsUIFactory.defaultFactory().findLinearLayoutById(this, R.id.layout);
        tv_show = AppsUIFactory.defaultFactory().findTextViewById(this, R.id.tv);

        // Called directly so the index bar is built during setup; indexViewBuilt makes later real focus
        // callbacks do nothing.
        onWindowFocusChanged(false);

        // sortIndex must run before sortList and initMap. It writes pinYinName and pinyinFirst
        // onto each article; sortList matches on pinYinName and copies pinyinFirst, which initMap
        // then reads.
        originDataSource.addAll(categoryList);
        String [] allColumns = sortIndex(categoryList);

        // 给原数据重新赋值
        sortList(allColumns);
        // originNewList is a snapshot of newList and is the list initMap scans for letter
        // positions.
        originNewList.clear();
        originNewList.addAll(newList);

        // 初始化指示map
        initMap();
    }

    /**
     * 事件监听器初始化
     */
    private void initListener() {
        categoryListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes categoryList directly, not the sorted newList. The tapped
                // article becomes the next screen's parentArticle.
                AppsArticle article = categoryList.get(position);

                Intent intent = new Intent(JLCategorySecondListViewActivity.this, JLProductListViewActivity.class);
                intent.putExtra("parentArticle", article);
                intent.putExtra("filter", 1);
                startActivity(intent);
            }
        });
    }

    /**
     * Guards the one-time build of the index bar so its letters are not added again on later focus
     * changes.
     */
    private boolean indexViewBuilt = false;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!indexViewBuilt) {
            // The bar gets the screen height minus 150dp, split among 27 letters with integer
            // division. For example, on a 1920 px screen at density 3: (1920 - 450) / 27 = 54 px
            // per letter.
            height = (AppsCommonUtil.getScreenHeight(this) - AppsPxUtil.dip2px(this, 150)) / indexStr.length;
            getIndexView();
            indexViewBuilt = true;
        }
    }

    /**
     * 构建字母索引栏，触摸时定位到对应字母的位置
     */
    public void getIndexView() {
        // Each letter cell is 30dp wide and one row height tall, so the 27 cells fill the space
        // computed in onWindowFocusChanged.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppsPxUtil.dip2px(this, 30), height);
        for (int i = 0; i < indexStr.length; i++) {
            TextView tv = new TextView(this);
            tv.setLayoutParams(params);
            tv.setText(indexStr[i]);
            tv.setPadding(0, 0, 0, 0);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            tv.setTextColor(getResources().getColor(R.color.black));
            layoutIndex.addView(tv);
        }
        layoutIndex.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getY();
                // The touch y is offset by 53dp and divided by the row height. At density 3 with
                // height 54, y = 300 gives (300 - 159) / 54 = 2.6, which truncates to 2, the
                // letter C. Truncation toward zero also maps touches up to one row above the
                // offset to index 0.
                int index = (int) ((y - AppsPxUtil.dip2px(JLCategorySecondListViewActivity.this, 53)) / height);
                if (index > -1 && index < indexStr.length) {// 防止越界
                    String key = indexStr[index];
                    AppsLog.e("---" + key, selector.containsKey(key) + " : " + index);
                    // A letter with no category leaves the list where it is and does not update
                    // the popup.
                    if (selector.containsKey(key)) {
                        int pos = selector.get(key);
                        AppsLog.e("-=-=-=pos-=-=-==", "|" + pos);
                        categoryListView.getRefreshableView().setSelectionFromTop(pos, 0); 
                        tv_show.setVisibility(View.VISIBLE);
                        tv_show.setText(indexStr[index]);
                    }
                }
                // The popup hides only when the finger lifts. Returning true keeps the bar
                // receiving the move events of the same gesture, so dragging scrolls through the
                // letters.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        tv_show.setVisibility(View.GONE);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * originDataSource collects the unsorted articles; newList is rebuilt by sortList and then
     * copied into originNewList for initMap.
     */
    private List<AppsArticle> originDataSource = new ArrayList<AppsArticle>();
    private List<AppsArticle> originNewList = new ArrayList<AppsArticle>();
    private List<AppsArticle> newList = new ArrayList<AppsArticle>();
    /**
     * A one-character name becomes a letter header with pinyinCha true and only a title. A longer
     * name copies every article whose pinYinName equals it into a new AppsArticle with pinyinCha
     * false. Because the caller passes each article's pinyin in list order, newList follows
     * categoryList's order, and two articles sharing a pinyin each match both names and appear
     * twice.
     */
    private void sortList(String[] allNames) {
        AppsLog.e("-=-=-=allNames-=-=-=-", "|" + allNames.length);
        newList.clear();
        for (int i = 0; i < allNames.length; i++) {
            if (allNames[i].length() != 1) {
                for (int j = 0; j < categoryList.size(); j++) {
                    if (allNames[i].equals(categoryList.get(j).getPinYinName())) {
                        AppsArticle p = new AppsArticle();
                        AppsLog.e("categoryList.get(j).getTitle()", "|" + categoryList.get(j).getTitle());

                        p.setTitle(categoryList.get(j).getTitle());
                        p.setDesc(categoryList.get(j).getDesc());
                        p.setPinyinFirst(categoryList.get(j).getPinyinFirst());
                        p.setPinYinName(categoryList.get(j).getPinYinName());
                        p.setPic(categoryList.get(j).getPic());
                        p.setPinyinCha(false);
                        newList.add(p);
                    }
                }
            }
            else {
                AppsArticle a = new AppsArticle();
                a.setTitle(allNames[i]);
                a.setPinyinCha(true);
                newList.add(a);
            }
        }
        AppsLog.e("categoryList", categoryList + " | " + newList);
    }
    /**
     * For each letter, keeps the first position in originNewList whose first letter matches.
     * Positions line up with the shown list only while newList keeps categoryList's order.
     */
    public void initMap() {
        for (int j = 0; j < indexStr.length; j++) {
            AppsLog.e("-=-=--=-=-", "|" + originNewList.size());
            // The inner loop stops at the first match, so each letter keeps its earliest position.
            for (int i = 0; i < originNewList.size(); i++) {
                if (originNewList.get(i).getPinyinFirst().equals(indexStr[j])) {
                    selector.put(indexStr[j], i);
                    break;
                }
            }
        }
    }

    /**
     * 对名字集合进行排序
     * @param categories
     */
    public String[] sortIndex(List<AppsArticle> categories) {
        // The TreeSet keeps each title's first pinyin letter once, in sorted order.
        TreeSet<String> set = new TreeSet<String>();
        for (AppsArticle category : categoryList) {
            set.add(AppsStringHelper.getPinYinHeadChar(category.getTitle()).substring(0, 1));
        }
        String[] names = new String[categories.size()+set.size()];
        int i = 0;
        for (String string:set) {
            names[i] = string;
            i++;
        }
        // Each article gets its full pinyin and first pinyin letter written back onto it.
        // pinYinNames keeps the full pinyin in list order, and that array is what the method
        // returns.
        String[] pinYinNames = new String[categories.size()];
        for (int j = 0; j < categories.size(); j++) {
            categories.get(j).setPinYinName(AppsStringHelper.getPingYin(categories.get(j).getTitle().toString()));
            categories.get(j).setPinyinFirst(AppsStringHelper.getPinYinHeadChar(categories.get(j).getTitle()).substring(0, 1));
            pinYinNames[j] = AppsStringHelper.getPingYin(categories.get(j).getTitle().toString());
        }
        System.arraycopy(pinYinNames, 0, names, set.size(), pinYinNames.length);
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        return pinYinNames;
    }


}
