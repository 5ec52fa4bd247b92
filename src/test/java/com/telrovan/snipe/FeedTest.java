/*
 * Drives MainActivity's card feed against the seeded API, which AppFixture resets before each
 * test. startFeed logs in, fixes the GPS at the mall, builds the activity and waits until cards
 * arrive. The helpers then read the pager's CardAdapter, whose item 0 holds no promo and whose
 * last item is the top card, and swipe with real touch events in window coordinates. Several tests
 * also check MainActivity's static promo lists and the wallet the server reports.
 */
package com.telrovan.snipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telrovan.snipe.activity.MainActivity;
import com.telrovan.snipe.adapter.CardAdapter;
import com.telrovan.snipe.fragment.WalletFragment;
import com.telrovan.snipe.object.Promo;
import com.telrovan.snipe.util.HttpUtil;
import com.telrovan.snipe.util.SharedPrefUtil;
import com.telrovan.snipe.view.VerticalViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Rule
    public AppFixture app = new AppFixture();

    /** The seed user's feed in "my reach" of Harbor Point Mall, unless the test stored otherwise. */
    static MainActivity startFeed() throws Exception {
        AppFixture.logIn();
        AppFixture.fix(AppFixture.MALL_LAT, AppFixture.MALL_LON);
        // The file is read directly because getSelectedRadius would give 4 for a missing key,
        // which would hide whether a test stored its own radius before calling.
        if (!RuntimeEnvironment.getApplication().getSharedPreferences("snipe", 0).contains("selected_radius")) {
            SharedPrefUtil.put("selected_radius", 0);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // More than one item means at least one promo beyond item 0 has loaded.
        AppFixture.await(() -> cards(main).getCount() > 1);
        // The frames end the cards' entry animations, so later drags land where the cards are
        // drawn.
        AppFixture.frames(main);
        return main;
    }

    static CardAdapter cards(MainActivity main) {
        return (CardAdapter) pager(main).getAdapter();
    }

    static VerticalViewPager pager(MainActivity main) {
        return main.findViewById(R.id.vertical_viewpager);
    }

    static HashSet<String> titles(MainActivity main) {
        HashSet<String> titles = new HashSet<>();
        // Starts at 1 to skip the adapter's item 0.
        for (int i = 1; i < cards(main).getCount(); i++) {
            titles.add(cards(main).getItem(i).getTitle());
        }
        return titles;
    }

    static String label(MainActivity main) {
        return ((TextView) main.findViewById(R.id.locationTextView)).getText().toString();
    }

    /** A drag down the middle of the card pager. */
    static void swipeDown(MainActivity main) {
        int[] at = new int[2];
        View pager = pager(main);
        pager.getLocationInWindow(at);
        float x = at[0] + pager.getWidth() / 2f;
        // A drag from 20% to 80% of the pager's height moves 60% downward, far beyond the touch
        // slop, which VerticalViewPager needs, along with a current item above 0, before it tells
        // its listener.
        AppFixture.drag(main, x, at[1] + pager.getHeight() * 0.2f, x, at[1] + pager.getHeight() * 0.8f);
        AppFixture.frames(main);
    }

    /** A drag on the top card from its left third to past three quarters of its width. */
    static void swipeRight(MainActivity main) {
        swipeRight(main, 0.25f);
    }

    /** A drag on the top card from the given fraction of its width to past three quarters of it. */
    static void swipeRight(MainActivity main, float from) {
        View swipe = topSwipePortion(main);
        int[] at = new int[2];
        swipe.getLocationInWindow(at);
        float y = at[1] + swipe.getHeight() * 0.3f;
        // The finger stays at 30% of the card's height and always ends at 90% of its width, so
        // only the starting fraction varies.
        AppFixture.drag(main, at[0] + swipe.getWidth() * from, y, at[0] + swipe.getWidth() * 0.9f, y);
        AppFixture.frames(main);
    }

    static View topSwipePortion(MainActivity main) {
        // The top card is the adapter's last item; its child view is found by title, since the
        // pager's children need not follow adapter order.
        String title = cards(main).getLastItem().getTitle();
        VerticalViewPager pager = pager(main);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View card = pager.getChildAt(i);
            // A card without a discount shows its title in the second details view, and one with a
            // discount shows it in the first.
            TextView details = card.findViewById(cards(main).getLastItem().getDiscount().isEmpty()
                    ? R.id.snipe_view_coupon_autoresizetextview_details2 : R.id.snipe_view_coupon_autoresizetextview_details);
            if (details != null && title.contentEquals(details.getText())) {
                return card.findViewById(R.id.snipe_view_coupon_swipeportion);
            }
        }
        throw new AssertionError("top card not shown");
    }

    static List<String> walletIds() throws Exception {
        AppFixture.Answer wallet = new AppFixture.Answer();
        HttpUtil.getWishlist(wallet);
        wallet.await();
        List<String> ids = new ArrayList<>();
        // Every "id":"digits" pair in the wallet body is taken, whichever object it sits in.
        Matcher m = Pattern.compile("\"id\":\"(\\d+)\"").matcher(wallet.body);
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    @Test
    public void feedShowsTheMallInReachAndItsCards() throws Exception {
        MainActivity main = startFeed();

        assertEquals("HARBOR POINT MALL", label(main));
        // Ana is stored as female: the female and unisex promos of the mall, none expired or exclusive.
        assertEquals(new HashSet<>(Arrays.asList("Burger Meal", "Iced Coffee", "Lipstick Set")), titles(main));
        assertEquals(View.GONE, main.findViewById(R.id.no_coupons).getVisibility());
        // The refresh also loaded the locations.
        assertEquals("Northfield Mall", MainActivity.locationIdToMallNameMap.get("3"));
    }

    @Test
    public void bothSexesAskForAllAndDeselectedCategoriesAreLeftOut() throws Exception {
        for (int i = 2; i <= 9; i++) {
            // Category choices are stored as the strings "true" and "false", not as booleans.
            SharedPrefUtil.put("selected_categories" + i, "false");
        }
        SharedPrefUtil.put("selected_categories11", "true");
        SharedPrefUtil.put("selected_categories12", "true");
        // Radius 4 is the 8 km setting, wide enough to cover the malls 3 and 6 km away.
        SharedPrefUtil.put("selected_radius", 4);
        MainActivity main = startFeed();

        // Food alone, for both sexes, within 8 km: only Harbor Point has food.
        assertEquals(new HashSet<>(Arrays.asList("Burger Meal")), titles(main));
    }

    @Test
    public void aMoveOfMoreThan100MetresRefetchesANearerOneDoesNot() throws Exception {
        MainActivity main = startFeed();
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        String moved = main.getString(R.string.snipe_string_spiel_location_change_detected);

        ShadowToast.reset();
        // 0.0005 degrees of latitude is about 55 m, below the 100 m that triggers a refetch, so no
        // toast appears.
        shadowOf(locations).simulateLocation(AppFixture.fix(AppFixture.MALL_LAT + 0.0005, AppFixture.MALL_LON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // 14.6040 lies 0.054 degrees north of the fix, about 6 km, which puts the device near
        // Northfield.
        shadowOf(locations).simulateLocation(AppFixture.fix(14.6040, 121.0250));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(moved, ShadowToast.getTextOfLatestToast());
        // The move toast comes at once; the new label and cards come only after the refetch
        // answers.
        AppFixture.await(() -> label(main).equals("NORTHFIELD MALL"));
        assertEquals(new HashSet<>(Arrays.asList("Desk Lamp")), titles(main));
    }

    @Test
    public void noNetworkShowsTheToast() throws Exception {
        AppFixture.logIn();
        AppFixture.fix(AppFixture.MALL_LAT, AppFixture.MALL_LON);
        // A null active network makes the connectivity check report offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(main.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        // Only the adapter's item 0 is left, since no promo was fetched.
        assertEquals(1, cards(main).getCount());
    }

    @Test
    public void noFixOpensTheLocationSettingsAndRetriesOnReturn() throws Exception {
        // No GPS fix is set here, so the activity starts without a location.
        AppFixture.logIn();
        SharedPrefUtil.put("selected_radius", 0);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Please turn on GPS Location in your device settings.", ShadowToast.getTextOfLatestToast());
        // The activity sent the user to the system's location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        AppFixture.fix(AppFixture.MALL_LAT, AppFixture.MALL_LON);
        // Pausing and resuming after a fix is set is what brings the retry.
        controller.pause().resume();
        AppFixture.await(() -> label(main).equals("HARBOR POINT MALL"));
    }

    @Test
    public void swipingDownIgnoresTheCardAfterTheFirstTimeDialog() throws Exception {
        MainActivity main = startFeed();
        Promo top = cards(main).getLastItem();

        swipeDown(main);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.snipe_dialog_first_ignore_textview_cancel).performClick();
        // Four items are item 0 plus the three promos the feed showed, so cancelling kept the
        // card.
        assertEquals(4, cards(main).getCount());
        assertEquals(top, cards(main).getLastItem());

        // Clearing the stored flag makes the next swipe show the dialog again.
        SharedPrefUtil.put("is_first_ignore_done", false);
        swipeDown(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.snipe_dialog_first_ignore_textview_proceed).performClick();
        // The frames let the discard animation finish before the count is read.
        AppFixture.frames(main);
        // Proceeding discarded the top card, which leaves item 0 and two promos.
        assertEquals(3, cards(main).getCount());
        assertFalse(titles(main).contains(top.getTitle()));

        // Once seen, the dialog stays away and the swipe discards at once.
        Promo next = cards(main).getLastItem();
        swipeDown(main);
        assertFalse(titles(main).contains(next.getTitle()));

        // The server no longer offers them.
        main.onConnected(null);
        AppFixture.await(() -> cards(main).getCount() == 2);
    }

    @Test
    public void swipingRightSnipesTheCardIntoTheWallet() throws Exception {
        MainActivity main = startFeed();
        Promo top = cards(main).getLastItem();

        swipeRight(main);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The snipe request answers asynchronously, so the test waits for the list before asking
        // for the server's wallet.
        AppFixture.await(() -> MainActivity.snipedPromos.contains(top));
        assertTrue(walletIds().contains(top.getId()));
        // contains compares by id through Promo.equals, so any object with the top card's id
        // counts.
        assertTrue(MainActivity.snipedPromos.contains(top));
        // Beside the seed's expired promo of the same mall.
        assertEquals(top, WalletFragment.gridAdapter.getItem(1));
    }

    @Test
    public void onlyADragFromTheLeftThirdSnipesAndAPromoAlreadyInTheWalletIsNotSentAgain() throws Exception {
        MainActivity main = startFeed();
        Promo top = cards(main).getLastItem();

        // A tap on the left third, then a drag from the middle: no snipe.
        View swipe = topSwipePortion(main);
        int[] at = new int[2];
        swipe.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up at the same point and time make a tap at 25% of the width, 10 px below
            // the card's top.
            main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + swipe.getWidth() * 0.25f, at[1] + 10, 0));
        }
        // The drag then starts at the middle, outside the left third.
        swipeRight(main, 0.5f);
        // Half a second gives any snipe request time to arrive before the check.
        AppFixture.settle();
        assertFalse(MainActivity.queuedSnipedPromos.contains(top) || MainActivity.snipedPromos.contains(top));
        assertEquals(top, cards(main).getLastItem());

        // Sniped on another device and loaded by the wallet, then swiped here.
        WalletTest.snipeOnServer(top.getId(), top.getLocationId());
        WalletTest.openWallet(main);
        AppFixture.await(() -> MainActivity.snipedPromos.contains(top));
        // Closing the sliding menu uncovers the card so it can be dragged.
        main.getSlidingMenu().showContent();
        swipeRight(main);
        AppFixture.settle();
        // Exactly one copy means the promo already in the wallet was not added a second time, even
        // though the card still left the feed.
        assertEquals(1, Collections.frequency(MainActivity.snipedPromos, top));
        assertFalse(titles(main).contains(top.getTitle()));
    }

    @Test
    public void aQueuedSnipeIsSentOnceByTheRefresh() throws Exception {
        MainActivity main = startFeed();
        Promo top = cards(main).getLastItem();
        // Without the session cookies the snipe request cannot succeed, so the swipe is expected
        // to leave the promo in queuedSnipedPromos.
        HttpUtil.clearCookieStore();

        swipeRight(main);
        AppFixture.await(() -> MainActivity.queuedSnipedPromos.contains(top));
        // A further second of looper time shows that the queued promo is not sent on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MainActivity.snipedPromos.contains(top));

        AppFixture.logIn();
        // Logging in again restores the session, and the refresh then sends the queue.
        main.onConnected(null);
        AppFixture.await(() -> MainActivity.snipedPromos.contains(top));
        assertTrue(walletIds().contains(top.getId()));

        // Taken out of the wallet, it stays out at the next refresh.
        AppFixture.Answer removed = new AppFixture.Answer();
        HttpUtil.deleteWishlist(top.getId(), top.getLocationId(), removed);
        removed.await();
        // A second refresh after the removal must not send the promo again, which shows that the
        // first send emptied the queue.
        main.onConnected(null);
        AppFixture.settle();
        assertFalse(walletIds().contains(top.getId()));
    }
}
