/*
 * Base for screens with a left sliding menu: onCreate builds the menu and fills it with a
 * SlidingMenuFragment, and setContentView then wraps the given layout in that menu. Subclasses
 * must call super.onCreate before setting their content, because setContentView uses the menu that
 * onCreate creates.
 */
package com.telrovan.snipe.activity;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.telrovan.snipe.R;
import com.telrovan.snipe.fragment.SlidingMenuFragment;

/**
 * An activity whose content slides aside for the left menu (the SlidingMenuFragment, mFrag).
 */
public class BaseSlidingActivity extends Activity {

    private final int mTitleRes;
    private SlidingMenu mSlidingMenu;
    protected ListFragment mFrag;

    /**
     * Android creates activities through a no-argument constructor, so each subclass supplies one
     * that passes its title resource here.
     */
    public BaseSlidingActivity(int titleRes) {
        mTitleRes = titleRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(mTitleRes);

        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMenu(R.layout.menu_frame);
        // The offset is how much of the content stays visible while the menu is open.
        mSlidingMenu.setBehindOffset(getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset));
        mFrag = new SlidingMenuFragment();
        getFragmentManager().beginTransaction().replace(R.id.menu_frame, mFrag).commit();
    }

    /**
     * The layout becomes the content above the menus.
     */
    @Override
    public void setContentView(int layoutResID) {
        mSlidingMenu.setContent(layoutResID);
        super.setContentView(mSlidingMenu);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu and leaves the screen only when the content is showing.
        if (mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }
}
