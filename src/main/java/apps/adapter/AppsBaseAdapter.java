/*
 * Base list adapter over a List<AppsArticle> held by reference. getCount treats a null list as
 * empty, getItem returns the element at that position, and getItemId is the position itself. Every
 * constructor ends in the first one, which stores only the context and the list, so the resource
 * ids and the extra view are dropped.
 */
package apps.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import apps.vo.AppsArticle;

import java.util.List;

/**
 * 列表适配器的父类. Rows come from dataSource, which is the caller's own list (not a copy): callers
 * change their list and then call notifyDataSetChanged(). Subclasses build the rows in getView.
 */
public abstract class AppsBaseAdapter extends BaseAdapter {

	protected Context context;
	protected List<AppsArticle> dataSource;

	/**
	 * The raw list is stored through an unchecked assignment, so an element that is not an
	 * AppsArticle only fails, with a ClassCastException, when a subclass reads it as one.
	 */
	@SuppressWarnings("unchecked")
	public AppsBaseAdapter(Context context, int textViewResourceId, @SuppressWarnings("rawtypes") List objects) {
		this.context = context;
		this.dataSource = objects;
	}

	public AppsBaseAdapter(Context context, int resource, int textViewResourceId, @SuppressWarnings("rawtypes") List objects) {
		this(context, textViewResourceId, objects);
	}

	/**
	 * The extra view is the subclass's own business; the base keeps nothing of it.
	 */
	public AppsBaseAdapter(Context context, int resource, int textViewResourceId, @SuppressWarnings("rawtypes") List objects, View view) {
		this(context, textViewResourceId, objects);
	}

	/**
	 * A null list has no rows.
	 */
	@Override
	public int getCount() {
		return dataSource == null ? 0 : dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		// position must lie in 0..getCount()-1.
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list changes and are not stable ids.
		return position;
	}
}
