/*
 * Shows one parent tag's list of tags as rows the user can toggle, and exposes the current
 * selections through getSelectMap. setColumnList must be called before the view is created,
 * because the list adapter captures that list when it is first built. The adapter is then kept
 * when the view is re-created, so the selections it holds survive.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import apps.activity.base.AppsRootFragment;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class JLProductFilterColumnFragment extends AppsRootFragment {


    private PullToRefreshListView columnListView;
    public AppsArticle channelArticle;

    private JLProductFilterColumnListViewAdapter adapter;

    private List<AppsArticle> columnList = null;

    public void setColumnList(List<AppsArticle> columnList){
        this.columnList = columnList;
    }
    /**
     * Returns null until onCreateView has built the adapter. After that it returns the adapter's
     * live map itself, keyed by tag id.
     */
    public Map<String,AppsArticle> getSelectMap(){
        Map<String,AppsArticle> selectMap = null;
        if(adapter != null){
            selectMap = adapter.getSelectedMap();
        }
        return selectMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_filter_column_list, container, false);

        // The adapter is built only once. When the pager destroys and recreates this fragment's
        // view, the same adapter and its selectedMap are reused.
        if(adapter == null){
            adapter = new JLProductFilterColumnListViewAdapter(getActivity(),0,0,columnList);
        }
        columnListView = (PullToRefreshListView)rootView.findViewById(R.id.columnListView);
        // Pull-to-load is switched on and pull-to-refresh is switched off for this list.
        columnListView.setPullLoadEnabled(true);
        columnListView.setPullRefreshEnabled(false);
        columnListView.setScrollLoadEnabled(false);
        //cacheColorHint
        columnListView.getRefreshableView().setCacheColorHint(Color.parseColor("#F2F2F2"));
        //divider
        columnListView.getRefreshableView().setDivider(null);
        columnListView.getRefreshableView().setDividerHeight(0);
        columnListView.getRefreshableView().setAdapter(adapter);
        columnListView.getRefreshableView().setFadingEdgeLength(0);
        columnListView.setIsLastPage(this.isLastPage());
        adapter.notifyDataSetChanged();
        initListener();
        return rootView;
    }

    private void initListener(){
        // A tap toggles the tag: an id already present is removed and an absent one is added. The
        // list then redraws so the row's button shows the new state.
        adapter.setListener(new JLProductFilterColumnListViewAdapter.JLProductFilterColumnListViewAdapterListener() {
            @Override
            public void didClickSelected(JLProductFilterColumnListViewAdapter adapter, AppsArticle dataArticle) {
                if(adapter.getSelectedMap().get(dataArticle.getId()) != null){
                    adapter.getSelectedMap().remove(dataArticle.getId());
                }else{
                    adapter.getSelectedMap().put(dataArticle.getId(), dataArticle);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
    public void updateUI() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

}
