/*
 * Supplies the pages of the splash guide gallery: getView inflates adapter_splash when no recycled
 * view is given, hides its three page layouts, then shows and sizes the one matching the position
 * (0, 1 or 2). Item data is never read here, only the position. The activity registers itself
 * through setListener to receive register, skip and click callbacks.
 */
package com.rentelix.shell.shop.ydt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import apps.adapter.AppsBaseAdapter;
import apps.utility.AppsCommonUtil;

import java.util.List;

public class AppsSplashAdapter extends AppsBaseAdapter {
    /**
     * Callbacks back to the screen that owns the gallery; AppsSplashActivity acts only on skip.
     */
    public interface IDSplashAdapterListener {
        public void splashAdapterDidRegister(AppsSplashAdapter adapter);

        public void splashAdapterDidSkip(AppsSplashAdapter adapter);

        public void splashAdapterDidClick(AppsSplashAdapter adapter);
    }

    /**
     * Null until setListener is called, and holds one listener at a time.
     */
    private IDSplashAdapterListener listener;

    /**
     * All three constructors pass straight through to AppsBaseAdapter; the splash screen uses the
     * one taking a resource and a text view id.
     */
    public AppsSplashAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }

    public AppsSplashAdapter(Context context, int textViewResourceId, int attachCellCount, List objects, View thisView) {
        super(context, textViewResourceId, attachCellCount, objects, thisView);
    }

    public AppsSplashAdapter(Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public View getView(final int position, View v, ViewGroup parent) {
        View view;

        // Reuses a recycled page when one is given; inflating without a parent means the root's
        // XML layout params are not applied.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.adapter_splash, null);
        } else {
            view = v;
        }

        RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.layout1);
        RelativeLayout layout2 = (RelativeLayout) view.findViewById(R.id.layout2);
        RelativeLayout layout4 = (RelativeLayout) view.findViewById(R.id.layout4);

        // All three are hidden first because a reused view may still show the layout of the page
        // it held before; a position past 2 leaves them all hidden.
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout4.setVisibility(View.GONE);

        if (position == 0) {
            layout1.setVisibility(View.VISIBLE);

            // Each page layout must sit in a RelativeLayout for this cast, and every page gets
            // fitSize's result for the same 320 by 467 base, applied as [width, height].
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout1.getLayoutParams();

            int[] imageSize = AppsCommonUtil.fitSize(context, 320, 467);
            params.width = imageSize[0];
            params.height = imageSize[1];

            layout1.setLayoutParams(params);
        } else if (position == 1) {
            layout2.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout2.getLayoutParams();

            int[] imageSize = AppsCommonUtil.fitSize(context, 320, 467);
            params.width = imageSize[0];
            params.height = imageSize[1];

            layout2.setLayoutParams(params);
        } else if (position == 2) {
            layout4.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout4.getLayoutParams();

            int[] imageSize = AppsCommonUtil.fitSize(context, 320, 467);
            params.width = imageSize[0];
            params.height = imageSize[1];

            layout4.setLayoutParams(params);
        }

        return view;
    }

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setListener(IDSplashAdapterListener listener) {
        this.listener = listener;
    }
}
