/*
 * Stand-in for the SlidingMenu library (not served by any registry), written from this app's
 * calls: a left menu and a right secondary menu behind the content. A menu opens by showMenu or by
 * a swipe that starts within the touch margin of its edge; a tap on the content or back closes it.
 * The content moves aside at once, without animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Switches between content and either menu in single jumps; unlike the library, where the content
 * follows the finger and settles after release, a swipe here moves nothing until it ends.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = -1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mContent;
    private final int mMargin;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private int mShowing = SHOWING_CONTENT;
    private Drawable mSecondaryShadow;
    private OnOpenListener mSecondaryOnOpenListener;
    private OnClosedListener mOnClosedListener;
    private float mDownX;
    private int mSwipeFrom = SHOWING_CONTENT;

    public SlidingMenu(Context context) {
        super(context);
        mMargin = (int) (48 * getResources().getDisplayMetrics().density);
        mMenu = addFrame();
        mSecondaryMenu = addFrame();
        mContent = addFrame();
        setWillNotDraw(false);
    }

    private FrameLayout addFrame() {
        FrameLayout frame = new FrameLayout(getContext());
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return frame;
    }

    public void setContent(int layoutResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, mContent, true);
    }

    public void setMenu(int layoutResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, mMenu, true);
        mMenu.setVisibility(INVISIBLE);
    }

    public void setSecondaryMenu(int layoutResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryMenu, true);
        mSecondaryMenu.setVisibility(INVISIBLE);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setTouchModeBehind(int touchMode) {
        // The menus themselves take every touch in the stand-in.
    }

    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadow = getResources().getDrawable(resId, null);
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        ((LayoutParams) mMenu.getLayoutParams()).rightMargin = offset;
        ((LayoutParams) mSecondaryMenu.getLayoutParams()).leftMargin = offset;
        requestLayout();
        show(mShowing);
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        mSecondaryOnOpenListener = listener;
    }

    public boolean isMenuShowing() {
        return mShowing != SHOWING_CONTENT;
    }

    public void showMenu(boolean animate) {
        show(SHOWING_MENU);
    }

    public void showContent() {
        boolean wasShowing = isMenuShowing();
        show(SHOWING_CONTENT);
        // onClosed fires at once inside showContent, and only when a menu was open, whereas the
        // library calls it once its closing scroll ends.
        if (wasShowing && mOnClosedListener != null) {
            mOnClosedListener.onClosed();
        }
    }

    private void show(int showing) {
        boolean secondaryOpened = showing == SHOWING_SECONDARY && mShowing != SHOWING_SECONDARY;
        mShowing = showing;
        mMenu.setVisibility(showing == SHOWING_MENU ? VISIBLE : INVISIBLE);
        mSecondaryMenu.setVisibility(showing == SHOWING_SECONDARY ? VISIBLE : INVISIBLE);
        mContent.setTranslationX(showing * (getWidth() - mBehindOffset));
        invalidate();
        if (secondaryOpened && mSecondaryOnOpenListener != null) {
            mSecondaryOnOpenListener.onOpen();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        show(mShowing);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = x;
            mSwipeFrom = SHOWING_CONTENT;
            // A touch on the uncovered part of the content closes the open menu.
            if (mShowing == SHOWING_MENU) {
                return x > getWidth() - mBehindOffset;
            }
            if (mShowing == SHOWING_SECONDARY) {
                return x < mBehindOffset;
            }
            // In fullscreen mode a swipe must still start in the half nearest the menu's edge,
            // while the library lets a drag begin anywhere on the content.
            int margin = mTouchModeAbove == TOUCHMODE_FULLSCREEN ? getWidth() / 2 : mMargin;
            if (mMode != RIGHT && x < margin) {
                mSwipeFrom = SHOWING_MENU;
            } else if (mMode != LEFT && x > getWidth() - margin) {
                mSwipeFrom = SHOWING_SECONDARY;
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mSwipeFrom != SHOWING_CONTENT) {
            return (x - mDownX) * mSwipeFrom > mMargin / 2;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            if (isMenuShowing()) {
                showContent();
            } else if ((ev.getX() - mDownX) * mSwipeFrom > getWidth() / 4) {
                show(mSwipeFrom);
            }
            mSwipeFrom = SHOWING_CONTENT;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShowing == SHOWING_SECONDARY && mSecondaryShadow != null) {
            mSecondaryShadow.setBounds(mBehindOffset, 0, mBehindOffset + mMargin / 4, getHeight());
            mSecondaryShadow.draw(canvas);
        }
    }
}
