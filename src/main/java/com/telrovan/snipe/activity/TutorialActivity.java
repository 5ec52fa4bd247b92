/*
 * Shows a four-page swipeable tutorial: a ViewPager gets its pages from the inner adapter, which
 * inflates one layout per position and sets fonts on its text views. A circle indicator is bound
 * to the pager to show the current page. A page-change listener registered on that indicator shows
 * the skip control only on the first page. The adapter reads the font fields whenever it inflates
 * a page, so those fields must be set before any page is built.
 */
package com.telrovan.snipe.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrovan.snipe.R;
import com.telrovan.snipe.util.SharedPrefUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends Activity {

    /**
     * Loaded once in onCreate and reused by the adapter for every page it inflates.
     */
    private Typeface montserratBoldFont, montserratRegularFont;
    private CirclePageIndicator viewPagerIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ViewPager viewPager = (ViewPager) findViewById(R.id.tutorialViewPager);
        viewPager.setAdapter(new TutorialPagerAdapter());

        viewPagerIndicator = (CirclePageIndicator) findViewById(R.id.tutorialViewPagerIndicator);
        viewPagerIndicator.setViewPager(viewPager);

        montserratRegularFont = Typeface.createFromAsset(getAssets(), getString(R.string.path_font_montserrat_regular));
        montserratBoldFont = Typeface.createFromAsset(getAssets(), getString(R.string.path_font_montserrat_bold));

        // setup ui
        TextView btnSkip = (TextView) findViewById(R.id.tutorialSkipBtn);
        btnSkip.setTypeface(montserratRegularFont);

        // Registered on the indicator rather than on the pager, because the indicator has already
        // bound itself to the pager and passes page changes on to this listener.
        viewPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Skip shows only on page 0; INVISIBLE rather than GONE keeps its space reserved,
                // so the layout does not shift when swiping.
                findViewById(R.id.tutorialSkipBtn).setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Closes the tutorial; any view whose click is bound to this method ends the activity.
     */
    public void onClickFinish(View view){
        finish();
    }

    private class TutorialPagerAdapter extends PagerAdapter {
        /**
         * Fixed at four pages to match the four cases in instantiateItem, so adding a page means
         * changing both.
         */
        public int getCount() { return 4; }
        @Override
        public boolean isViewFromObject(View view, Object object) { return view == object; }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView done in instantiateItem when the pager drops a page.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // getCount limits positions to 0..3, and each of those maps to its own layout here.
            int res = 0;
            switch (position) {
                case 0: res = R.layout.tutorial1; break;
                case 1: res = R.layout.tutorial2; break;
                case 2: res = R.layout.tutorial3; break;
                case 3: res = R.layout.tutorial4; break;
            }

            // Inflated with no parent, so the view is attached to the container explicitly further
            // down.
            View view = getLayoutInflater().inflate(res, null);
            switch(position) {
                // The first page greets the user with the stored first name followed by "!".
                case 0:
                    ((TextView) view.findViewById(R.id.tutorialUser)).setText(SharedPrefUtil.get("first_name") + "!");
                    ((TextView) view.findViewById(R.id.tutorialUser)).setTypeface(montserratRegularFont);
                    ((TextView) view.findViewById(R.id.tutorialTextView1a)).setTypeface(montserratRegularFont);
                    ((TextView) view.findViewById(R.id.tutorialTextView1b)).setTypeface(montserratRegularFont);
                    break;
                case 1:
                    ((TextView) view.findViewById(R.id.tutorialTextView2a)).setTypeface(montserratRegularFont);
                    ((TextView) view.findViewById(R.id.tutorialTextView2b)).setTypeface(montserratRegularFont);
                    break;
                case 2:
                    ((TextView) view.findViewById(R.id.tutorialTextView3a)).setTypeface(montserratRegularFont);
                    ((TextView) view.findViewById(R.id.tutorialTextView3b)).setTypeface(montserratBoldFont);
                    break;
                case 3:
                    ((TextView) view.findViewById(R.id.tutorialTextView4)).setTypeface(montserratRegularFont);
                    ((TextView) view.findViewById(R.id.tutorialBtn4)).setTypeface(montserratRegularFont);
                    break;
            }

            // The view is added and returned so that isViewFromObject and destroyItem can later
            // recognise it.
            container.addView(view);
            return view;
        }
    }
}
