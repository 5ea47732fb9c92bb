/*
 * Shows each AppsArticle's name in a stock simple_list_item_1 row. A recycled convertView is
 * reused, and only its text1 is refilled, so no row keeps text from an earlier position.
 */
package apps.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.vo.AppsArticle;

import java.util.List;

/**
 * Rows of AppsCityListActivity: one province or city name (or "全部") per row. Clicks are handled
 * by the activity.
 */
public class AppsCityListViewAdapter extends AppsBaseAdapter {

	/**
	 * The resource ids reach the base class, which ignores them; the row layout is always the
	 * stock one.
	 */
	public AppsCityListViewAdapter(Context context, int resource, int textViewResourceId, List<AppsArticle> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		// text1 is the single TextView inside simple_list_item_1.
		TextView nameTextView = (TextView) convertView.findViewById(android.R.id.text1);
		nameTextView.setText(dataSource.get(position).getName());
		return convertView;
	}
}
