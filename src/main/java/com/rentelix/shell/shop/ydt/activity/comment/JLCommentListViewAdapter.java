/*
 * Binds comment records to recycled row views for a list. getView inflates the row layout only
 * when no view is offered for reuse and keeps the row's child views in a holder stored as the
 * view's tag. It then fills in the reviewer name, the date, a product-and-content text and up to
 * five stars.
 */
package com.rentelix.shell.shop.ydt.activity.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsCommonUtil;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

import java.util.List;

/**
 * 评论列表适配器
 */
public class JLCommentListViewAdapter extends AppsBaseAdapter {
	/*************************** 集合元素 ***************************/
	private ImageView startImageView1, startImageView2, startImageView3,
			startImageView4, startImageView5;
	/**
	 * These and the star fields above are overwritten from the holder on every getView call, so
	 * they point only at the row being bound and carry nothing between calls.
	 */
	private TextView createTextView, contentTextView, userNameTextView;

	/*************************** 构造方法 ***************************/
	public JLCommentListViewAdapter(Context context, int textViewResourceId,
			List objects) {
		// getView reads context and dataSource, which this class never sets, so every constructor
		// must pass its arguments through to the base adapter.
		super(context, textViewResourceId, objects);
	}

	public JLCommentListViewAdapter(Context context, int resource,
			int textViewResourceId, List objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public JLCommentListViewAdapter(Context context, int resource,
			int textViewResourceId, List objects, View headerView) {
		super(context, resource, textViewResourceId, objects, headerView);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JLCommentListViewAdapterHolder holder;
		// A null convertView means no row can be reused, so the layout is inflated and each child
		// is looked up once.
		if (convertView == null) {
			holder = new JLCommentListViewAdapterHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_comment_list_cell, null);

			holder.startImageView1 = (ImageView) convertView
					.findViewById(R.id.startImageView1);
			holder.startImageView2 = (ImageView) convertView
					.findViewById(R.id.startImageView2);
			holder.startImageView3 = (ImageView) convertView
					.findViewById(R.id.startImageView3);
			holder.startImageView4 = (ImageView) convertView
					.findViewById(R.id.startImageView4);
			holder.startImageView5 = (ImageView) convertView
					.findViewById(R.id.startImageView5);
			holder.createTextView = (TextView) convertView
					.findViewById(R.id.createTextView);
			holder.contentTextView = (TextView) convertView
					.findViewById(R.id.contentTextView);
			holder.userNameTextView = (TextView) convertView
					.findViewById(R.id.userNameTextView);

			// Later reuses read the holder back from the tag and skip findViewById, which relies
			// on each reused view having been built by the branch above.
			convertView.setTag(holder);
		} else {
			holder = (JLCommentListViewAdapterHolder) convertView.getTag();
		}

		startImageView1 = holder.startImageView1;
		startImageView2 = holder.startImageView2;
		startImageView3 = holder.startImageView3;
		startImageView4 = holder.startImageView4;
		startImageView5 = holder.startImageView5;
		createTextView = holder.createTextView;
		contentTextView = holder.contentTextView;
		userNameTextView = holder.userNameTextView;

		// position indexes dataSource directly, so it must be below the list's size.
		AppsArticle comment = dataSource.get(position);
		String r_UserName = comment.getrUserName();
		// A blank name uses GONE so the line takes no space, and its text is cleared so a reused
		// row cannot show an older name.
		if (AppsCommonUtil.stringIsEmpty(r_UserName)) {
			userNameTextView.setVisibility(View.GONE);
			userNameTextView.setText("");
		} else {
			userNameTextView.setVisibility(View.VISIBLE);
			userNameTextView.setText(comment.getrUserName());
		}
		createTextView.setText(comment.getCreateDate());
		// The product name goes on the first line after the label and the comment body on the
		// next.
		contentTextView.setText("评价：" + comment.getProductName() + "\n"
				+ comment.getContent());

		// Star values 1 to 5 show that many stars; any other value hides all five, so a recycled
		// row never keeps the stars of its previous binding. For example, 3 shows the first three
		// stars and hides the last two.
		switch (AppsCommonUtil.objToInt(comment.getStar())) {
		case 1:
			startImageView1.setVisibility(View.VISIBLE);
			startImageView2.setVisibility(View.GONE);
			startImageView3.setVisibility(View.GONE);
			startImageView4.setVisibility(View.GONE);
			startImageView5.setVisibility(View.GONE);
			break;
		case 2:
			startImageView1.setVisibility(View.VISIBLE);
			startImageView2.setVisibility(View.VISIBLE);
			startImageView3.setVisibility(View.GONE);
			startImageView4.setVisibility(View.GONE);
			startImageView5.setVisibility(View.GONE);
			break;
		case 3:
			startImageView1.setVisibility(View.VISIBLE);
			startImageView2.setVisibility(View.VISIBLE);
			startImageView3.setVisibility(View.VISIBLE);
			startImageView4.setVisibility(View.GONE);
			startImageView5.setVisibility(View.GONE);
			break;
		case 4:
			startImageView1.setVisibility(View.VISIBLE);
			startImageView2.setVisibility(View.VISIBLE);
			startImageView3.setVisibility(View.VISIBLE);
			startImageView4.setVisibility(View.VISIBLE);
			startImageView5.setVisibility(View.GONE);
			break;
		case 5:
			startImageView1.setVisibility(View.VISIBLE);
			startImageView2.setVisibility(View.VISIBLE);
			startImageView3.setVisibility(View.VISIBLE);
			startImageView4.setVisibility(View.VISIBLE);
			startImageView5.setVisibility(View.VISIBLE);
			break;
		default:
			startImageView1.setVisibility(View.GONE);
			startImageView2.setVisibility(View.GONE);
			startImageView3.setVisibility(View.GONE);
			startImageView4.setVisibility(View.GONE);
			startImageView5.setVisibility(View.GONE);
			break;
		}

		return convertView;
	}

	/**
	 * Holds one row's looked-up child views; it is static, so it keeps no reference to the
	 * adapter.
	 */
	static class JLCommentListViewAdapterHolder {
		ImageView startImageView1, startImageView2, startImageView3,
				startImageView4, startImageView5;
		TextView createTextView, contentTextView, userNameTextView;
	}

}
