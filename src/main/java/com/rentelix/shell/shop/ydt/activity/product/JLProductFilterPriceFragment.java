/*
 * Shows two text fields for a price range and mirrors every edit into string fields that outlive
 * the page view. When the view is rebuilt, onCreateView refills the fields from those strings. The
 * watchers then copy each later change back, trimmed. getMinPrice and getMaxPrice return the text
 * as typed, not a parsed number.
 */
package com.rentelix.shell.shop.ydt.activity.product;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import apps.activity.base.AppsRootFragment;
import apps.vo.AppsArticle;

import com.rentelix.shell.shop.ydt.R;

/**
 * The price tab of the filter screen: a minimum and a maximum price. The typed values are kept in
 * the fragment, so they can be read after the pager has dropped this page's view. Each is "" when
 * nothing was typed.
 */
public class JLProductFilterPriceFragment extends AppsRootFragment {

    public AppsArticle channelArticle;

    private String minPrice = "";
    private String maxPrice = "";

    public String getMinPrice() {
        return minPrice;
    }

    public String getMaxPrice() {
        return maxPrice;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_product_filter_price, container, false);

        EditText minPriceEditText = (EditText) rootView.findViewById(R.id.minPriceEditText);
        EditText maxPriceEditText = (EditText) rootView.findViewById(R.id.maxPriceEditText);
        // The text is restored before the watchers are attached, so filling the fields does not
        // trigger them.
        minPriceEditText.setText(minPrice);
        maxPriceEditText.setText(maxPrice);
        minPriceEditText.addTextChangedListener(new PriceWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so " 50 " is stored as "50" and a field holding only spaces
                // reads as "".
                minPrice = s.toString().trim();
            }
        });
        maxPriceEditText.addTextChangedListener(new PriceWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                maxPrice = s.toString().trim();
            }
        });
        return rootView;
    }

    /**
     * Empty before-change and on-change callbacks let each watcher above override only
     * afterTextChanged.
     */
    private abstract static class PriceWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
