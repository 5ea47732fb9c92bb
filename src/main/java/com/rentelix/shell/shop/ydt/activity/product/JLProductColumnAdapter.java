/*
 * Adapts a list of objects through AppsBaseAdapter; each constructor forwards its arguments
 * unchanged to the matching superclass constructor.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import apps.adapter.AppsBaseAdapter;

import java.util.List;

/**
 * 产品栏目适配器
 * 
 */
public class JLProductColumnAdapter extends AppsBaseAdapter {

	public JLProductColumnAdapter(Context context, int textViewResourceId,
			List objects) {
		super(context, textViewResourceId, objects);
	}

	public JLProductColumnAdapter(Context context, int resource,
			int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	/**
	 * currentSelected is only forwarded; this class keeps no reference to it.
	 */
	public JLProductColumnAdapter(Context context, int resource,
			int textViewResourceId, List objects, View currentSelected) {
		super(context, resource, textViewResourceId, objects, currentSelected);
	}

	/**
	 * Binds nothing from the list: the row view the caller passes in is returned as is.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}
}
