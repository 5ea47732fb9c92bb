/*
 * Draws a centred row of dot buttons that marks which page of a set is current. setPageSize
 * rebuilds one ImageButton per page, all drawn with the second drawable id. setCurrentPage then
 * repaints every dot: the current one gets the second id and all others the first. Each dot's
 * bitmap is fetched from AppsImageFactory by resource id whenever it is painted.
 */
package apps.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import apps.utility.AppsImageFactory;
import apps.utility.AppsPxUtil;

import com.rentelix.shell.shop.ydt.R;

import java.util.ArrayList;
import java.util.List;

public class AppsPageControl extends LinearLayout
{	private List<ImageButton> pageButtons = new ArrayList<ImageButton>();
	private int pageSize = 0;
	private int currentPage = 0;
	private Context context;
	/**
	 * Index 0 is the dot for other pages and index 1 the dot for the current page and for newly
	 * built dots; any replacement array needs at least two entries.
	 */
	private int[] pageControlBgids =new int[] {R.drawable.yd_dian2,R.drawable.yd_dian1};
	private Bitmap[] topPageControlBitmap=new Bitmap[2];
	public AppsPageControl(Context context)
	{
		super(context);
		this.context = context;
		initViews();
	}

	public AppsPageControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	/**
	 * Only swaps the ids; initViews has already run in the constructor, so the new ids appear on
	 * dots built by setPageSize or repainted by setCurrentPage after this call.
	 */
	public void setPageControlDots(int[] drawables){
		this.pageControlBgids=drawables;
	}

	public void initViews()
	{
		setGravity(Gravity.CENTER);
		topPageControlBitmap[0]=AppsImageFactory.getInstance().getBitmap(context, pageControlBgids[0]);
		topPageControlBitmap[1]=AppsImageFactory.getInstance().getBitmap(context, pageControlBgids[1]);
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
		removeAllViews();
		pageButtons.clear();

		for (int i = 0; i < this.pageSize; i++)
		{
			ImageButton imageButton = new ImageButton(context);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppsPxUtil.dip2px(context,9), 
					AppsPxUtil.dip2px(context,9));
			layoutParams.leftMargin = AppsPxUtil.dip2px(context,8);

			// Only the last dot of two or more gets a right margin: with pageSize 3, dot 2 gets
			// it; with pageSize 1, the single dot keeps only its left margin.
			if (i != 0 && i == this.pageSize - 1)
			{
				layoutParams.rightMargin = AppsPxUtil.dip2px(context,8);
			}

			imageButton.setBackgroundDrawable(new BitmapDrawable(AppsImageFactory.getInstance().getBitmap(context, pageControlBgids[1])));

			pageButtons.add(imageButton);

			addView(imageButton, layoutParams);
		}
		
		// INVISIBLE keeps the row's space in the layout; a negative size builds no dots but still
		// leaves the row visible.
		if (this.pageSize == 0)
			setVisibility(View.INVISIBLE);
		else
			setVisibility(View.VISIBLE);
	}

	/**
	 * An index outside 0 to pageSize-1, such as 5 with three dots, marks no dot as current; call
	 * this after setPageSize, which leaves every dot in the current style.
	 */
	public void setCurrentPage(int currentPage)
	{
		this.currentPage = currentPage;

		for (int i = 0; i < pageButtons.size(); i++)
		{
			ImageButton imageButton = pageButtons.get(i);

			if (i == this.currentPage)
				imageButton.setBackgroundDrawable(new BitmapDrawable(AppsImageFactory.getInstance().getBitmap(context, pageControlBgids[1])));
			else
				imageButton.setBackgroundDrawable(new BitmapDrawable(AppsImageFactory.getInstance().getBitmap(context, pageControlBgids[0])));
		}
	}
}
