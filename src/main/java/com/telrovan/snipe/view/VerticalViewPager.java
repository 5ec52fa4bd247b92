package com.telrovan.snipe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A ViewPager whose pages move vertically: touches reach the pager with x and y swapped, and each
 * page is drawn shifted back along x and out along y. Dragging down moves toward a lower index.
 */
public class VerticalViewPager extends ViewPager {

    public interface Listener {
        void onSwipeDown();
    }

    private Listener mListener;
    private boolean mSwipeable = true;
    private float mDownY;

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    public void setCustomListener(Listener listener) {
        mListener = listener;
    }

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeable) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeable) {
            return false;
        }
        // mDownY is taken in onInterceptTouchEvent, which sees every ACTION_DOWN first.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && getCurrentItem() > 0
                && ev.getY() - mDownY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && mListener != null) {
            // Told before the pager settles, so a dialog shown here is up when the page changes.
            mListener.onSwipeDown();
        }
        return super.onTouchEvent(swapXY(ev));
    }
}
