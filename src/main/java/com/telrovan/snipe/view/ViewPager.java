package com.telrovan.snipe.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support ViewPager under the app's own name, so its OnPageChangeListener is the support one.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
