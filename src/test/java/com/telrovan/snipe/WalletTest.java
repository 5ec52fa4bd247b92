/*
 * Robolectric tests for the wallet: the sliding-menu list that shows sniped promos two to a row
 * under mall headers, the order in which promos are sorted, error toasts, and the promo screen's
 * redeem, remove and expired states. Most tests start from FeedTest.startFeed, put promos in the
 * server wallet through HttpUtil, open the wallet with a swipe and read rows straight from the
 * list adapter. Results are checked through static state in MainActivity and WalletFragment.
 * Server failures are forced by clearing HttpUtil's cookie store before a call.
 */
package com.telrovan.snipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovan.snipe.activity.MainActivity;
import com.telrovan.snipe.activity.WalletPromoItemActivity;
import com.telrovan.snipe.fragment.WalletFragment;
import com.telrovan.snipe.object.Promo;
import com.telrovan.snipe.util.HttpUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Rule
    public AppFixture app = new AppFixture();

    /**
     * The short code is SNP00 followed by the id, so id 1 gives SNP001, which the redeem test
     * expects. Lookups below build promos with an empty mall and end date, so they rely on Promo
     * equality ignoring those fields.
     */
    private static Promo promo(String id, String mall, String location, String endDate) {
        return new Promo(id, "Promo " + id, "", "", "SNP00" + id, "1", mall, location, "20% off",
                "100", "80", "", new String[]{"Food"}, 0, endDate, 10, 21);
    }

    /**
     * Blocks on the Answer until the callback arrives and fails the test unless the status is 200.
     */
    static void snipeOnServer(String promoId, String locationId) {
        AppFixture.Answer answer = new AppFixture.Answer();
        HttpUtil.addWishlist(promoId, locationId, answer);
        assertEquals(200, answer.await().status);
    }

    /** A swipe from the right edge of the screen. */
    static ListView openWallet(MainActivity main) {
        View screen = main.getWindow().getDecorView();
        // The drag runs along the vertical middle from 5 px inside the right edge to 30% of the
        // width. On a 480 px wide screen that is x 475 to x 144.
        float y = screen.getHeight() / 2f;
        AppFixture.drag(main, screen.getWidth() - 5, y, screen.getWidth() * 0.3f, y);
        assertTrue(main.getSlidingMenu().isMenuShowing());
        // Settling gives the wallet's load time to fill the list before the list is returned.
        AppFixture.settle();
        return main.findViewById(R.id.wishListGridView);
    }

    private static View row(ListView grid, int position) {
        // Asks the adapter for a fresh view with a null convertView instead of reading on-screen
        // children. Rows can then be checked whether or not the ListView has laid them out.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static WalletPromoItemActivity openPromo(Promo promo) {
        return Robolectric.buildActivity(WalletPromoItemActivity.class,
                new Intent().putExtra(WalletPromoItemActivity.EXTRA_PROMO, promo)).setup().get();
    }

    @Test
    public void theWalletListsTwoPromosARowUnderTheirMalls() throws Exception {
        MainActivity main = FeedTest.startFeed();
        // Four promos at three locations go in, on top of what the seed wallet already holds.
        snipeOnServer("1", "1");
        snipeOnServer("6", "2");
        snipeOnServer("7", "2");
        snipeOnServer("8", "3");
        ListView grid = openWallet(main);

        // Eastgate (6, 7), Harbor Point (the seed's expired 9, then 1), Northfield (8 alone).
        assertEquals(3, grid.getAdapter().getCount());
        View eastgate = row(grid, 0);
        assertEquals("Eastgate Center", text(eastgate, R.id.sectionHeader));
        assertEquals("Php 120", text(eastgate, R.id.price1));
        assertEquals("", text(eastgate, R.id.discount1));
        assertEquals("-10% off", text(eastgate, R.id.discount2));
        View harbor = row(grid, 1);
        assertEquals(View.VISIBLE, harbor.findViewById(R.id.sectionHeader).getVisibility());
        assertEquals(View.VISIBLE, harbor.findViewById(R.id.snipe_grid_wishlist_imageview_overlay1).getVisibility());
        assertEquals(View.GONE, harbor.findViewById(R.id.snipe_grid_wishlist_imageview_overlay2).getVisibility());
        View northfield = row(grid, 2);
        assertEquals("Northfield Mall", text(northfield, R.id.sectionHeader));
        // Promo 8 is alone at Northfield, so the second cell is INVISIBLE rather than GONE and
        // keeps its half of the row's width.
        assertEquals(View.INVISIBLE, northfield.findViewById(R.id.item2).getVisibility());
    }

    @Test
    public void rowsPadEachLocationAndHeadOnlyItsFirstRow() throws Exception {
        MainActivity main = FeedTest.startFeed();
        // With no id-to-name map, the header falls back to each promo's own mall field, which
        // gives A and B here.
        MainActivity.locationIdToMallNameMap = null;
        List<Promo> promos = new ArrayList<>(Arrays.asList(promo("1", "A", "1", ""), promo("2", "A", "1", ""),
                promo("3", "A", "1", ""), promo("4", "B", "2", ""), promo("5", "B", "2", "")));
        // The items are set straight on the static adapter, without any server call.
        WalletFragment.gridAdapter.setItems(promos);
        ListView grid = main.findViewById(R.id.wishListGridView);

        // 1 2 | 3 _ | 4 5
        assertEquals(3, WalletFragment.gridAdapter.getCount());
        // The list is flattened with padding as 1, 2, 3, null, 4, 5. Location A's odd third promo
        // leaves slot 3 empty, and six slots make three rows.
        assertNull(WalletFragment.gridAdapter.getItem(3));
        assertEquals(View.GONE, row(grid, 1).findViewById(R.id.sectionHeader).getVisibility());
        assertEquals("B", text(row(grid, 2), R.id.sectionHeader));
        assertEquals(View.INVISIBLE, row(grid, 1).findViewById(R.id.item2).getVisibility());
    }

    @Test
    public void promosSortByTheShownMallNameThenLocation() {
        // The map's name overrides the mall field. Promo 2 says Zeta Mall but location 2 shows as
        // Alpha Mall, so it sorts first. Promos 1 and 3 both show Zeta Mall at location 1, so they
        // tie and keep their order, because Collections.sort is stable.
        MainActivity.locationIdToMallNameMap = new HashMap<>();
        MainActivity.locationIdToMallNameMap.put("1", "Zeta Mall");
        MainActivity.locationIdToMallNameMap.put("2", "Alpha Mall");
        List<Promo> promos = new ArrayList<>(Arrays.asList(promo("1", "", "1", ""), promo("2", "Zeta Mall", "2", ""),
                promo("3", "Zeta Mall", "1", "")));
        Collections.sort(promos, new Promo.PromoMallNameComparator());
        assertEquals(Arrays.asList("2", "1", "3"), Arrays.asList(promos.get(0).getId(), promos.get(1).getId(), promos.get(2).getId()));
    }

    @Test
    public void anEmptyWalletIsQuietAFailureIsNot() throws Exception {
        MainActivity main = FeedTest.startFeed();
        AppFixture.Answer removed = new AppFixture.Answer();
        // Removing promo 9 at location 1 empties the seeded wallet. The server's empty-wishlist
        // answer must then raise no toast.
        HttpUtil.deleteWishlist("9", "1", removed);
        removed.await();
        // Dropping the toasts left over from startup makes the count cover only the wallet load.
        ShadowToast.reset();
        openWallet(main);
        assertEquals(0, ShadowToast.shownToastCount());

        // Back is pressed so that the second swipe opens the menu again and reloads it.
        main.onBackPressed();
        // Without the session cookie the wallet request fails, which must produce the error toast.
        HttpUtil.clearCookieStore();
        openWallet(main);
        assertEquals("Unable to get/update wishlist. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapOpensThePromoOnce() throws Exception {
        MainActivity main = FeedTest.startFeed();
        View first = row(openWallet(main), 0).findViewById(R.id.item1);
        // Two clicks in a row must start exactly one activity; the null from the second
        // getNextStartedActivity proves it.
        first.performClick();
        first.performClick();
        Intent opened = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("9", ((Promo) opened.getSerializableExtra("promo")).getId());
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        // This runs any main-looper work posted by the click with up to a second's delay before
        // the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void redeemShowsTheCodeAndDropsThePromo() throws Exception {
        MainActivity main = FeedTest.startFeed();
        snipeOnServer("1", "1");
        openWallet(main);
        // Takes the wallet's own Promo object, loaded from the server, so the screen shows server
        // fields such as Burger Meal. indexOf matches it through Promo equality.
        Promo burger = MainActivity.snipedPromos.get(MainActivity.snipedPromos.indexOf(promo("1", "", "1", "")));
        WalletPromoItemActivity screen = openPromo(burger);

        assertEquals("Burger Meal", text(screen.getWindow().getDecorView(), R.id.snipe_view_coupon_autoresizetextview_details));
        assertEquals("Valid until Dec 31, 2099", text(screen.getWindow().getDecorView(), R.id.snipe_wallet_promo_item_textview_validuntil));
        // The first pass declines: No must hide the confirmation overlay again without redeeming.
        screen.findViewById(R.id.snipe_activity_wallet_promo_button_redeem).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.redeem_confirmation_overlay).getVisibility());
        screen.findViewById(R.id.btn_no).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.redeem_confirmation_overlay).getVisibility());

        screen.findViewById(R.id.snipe_activity_wallet_promo_button_redeem).performClick();
        screen.findViewById(R.id.btn_yes).performClick();
        // The Yes button's text turning to DONE marks the redeem reply as handled.
        AppFixture.await(() -> "DONE".contentEquals(((Button) screen.findViewById(R.id.btn_yes)).getText()));
        assertEquals("SNP001", text(screen.getWindow().getDecorView(), R.id.redeem_confirmation));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.present_this_code).getVisibility());
        // Leaving the screen must have removed the promo both from the app's list and from the
        // server's wallet.
        screen.onBackPressed();
        assertFalse(MainActivity.snipedPromos.contains(burger));
        assertFalse(FeedTest.walletIds().contains("1"));
    }

    @Test
    public void aFailedRedeemIsQueuedForTheRefresh() throws Exception {
        MainActivity main = FeedTest.startFeed();
        snipeOnServer("1", "1");
        // Clearing the session makes the redeem call fail, and the promo is then expected in
        // queuedRedeemedPromos.
        HttpUtil.clearCookieStore();
        // The end date is in the future so the screen allows redeeming, unlike the expired promo
        // in the next test.
        WalletPromoItemActivity screen = openPromo(promo("1", "", "1", "2099-12-31 23:59:59"));
        screen.findViewById(R.id.btn_yes).performClick();
        AppFixture.await(() -> MainActivity.queuedRedeemedPromos.contains(promo("1", "", "1", "")));

        // After a new login, onConnected(null) is called directly to retry the queued redeems. The
        // retry must empty the queue and take promo 1 out of the server wallet.
        AppFixture.logIn();
        main.onConnected(null);
        AppFixture.await(() -> !MainActivity.queuedRedeemedPromos.contains(promo("1", "", "1", "")));
        assertFalse(FeedTest.walletIds().contains("1"));
    }

    @Test
    public void anExpiredPromoCanOnlyBeDeleted() throws Exception {
        FeedTest.startFeed();
        // An end date in the past disables Redeem and swaps the remove link for a delete button.
        WalletPromoItemActivity screen = openPromo(promo("9", "", "1", "2020-01-31 23:59:59"));
        assertFalse(screen.findViewById(R.id.snipe_activity_wallet_promo_button_redeem).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.snipe_activity_wallet_promo_textview_expired).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.snipe_activity_wallet_promo_button_delete).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.snipe_activity_wallet_promo_textview_removefromwallet).getVisibility());
    }

    @Test
    public void removeTakesThePromoOutHereAndOnTheServer() throws Exception {
        MainActivity main = FeedTest.startFeed();
        snipeOnServer("1", "1");
        openWallet(main);
        // A future end date makes the screen offer the remove link rather than the expired-promo
        // delete button.
        Promo burger = promo("1", "", "1", "2099-12-31 23:59:59");
        openPromo(burger).findViewById(R.id.snipe_activity_wallet_promo_textview_removefromwallet).performClick();
        // The local list drops the promo before the server answers; settling then lets the delete
        // reach the server.
        assertFalse(MainActivity.snipedPromos.contains(burger));
        AppFixture.settle();
        assertFalse(FeedTest.walletIds().contains("1"));

        // A failure puts it back.
        HttpUtil.clearCookieStore();
        // Promo 9 is expired, so its delete button is used. With the session cleared the delete
        // fails and the promo must come back into snipedPromos.
        Promo expired = promo("9", "", "1", "2020-01-31 23:59:59");
        openPromo(expired).findViewById(R.id.snipe_activity_wallet_promo_button_delete).performClick();
        AppFixture.await(() -> MainActivity.snipedPromos.contains(expired));
        assertEquals("Unable to remove from coupon. Please try again later.", ShadowToast.getTextOfLatestToast());
    }
}
