/*
 * Covers the screens around signing in: the launcher opening LoginActivity, the form sending
 * credentials, stored logins skipping the form, logout, the tutorial and about screens, and promo
 * deep links. Activities are built with Robolectric and driven by clicks on their views. What an
 * activity starts next is only recorded on its shadow, so each test builds the next screen itself
 * from that intent. Login state is read through SharedPrefUtil, and AppFixture's await and settle
 * let server answers arrive before the asserts run.
 */
package com.telrovan.snipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telrovan.snipe.activity.AboutActivity;
import com.telrovan.snipe.activity.LoginActivity;
import com.telrovan.snipe.activity.MainActivity;
import com.telrovan.snipe.activity.TutorialActivity;
import com.telrovan.snipe.activity.WalletPromoItemActivity;
import com.telrovan.snipe.object.Promo;
import com.telrovan.snipe.util.HttpUtil;
import com.telrovan.snipe.util.SharedPrefUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    @Rule
    public AppFixture app = new AppFixture();

    /** The launcher as Android starts it, its client token taken. */
    private static LoginActivity launch(Intent intent) {
        // setup runs create, start and resume, and settle lets the launch's server work finish
        // before the caller looks at the screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        AppFixture.settle();
        return login;
    }

    private static Intent launcher() {
        // Uses the package's own launch intent, so LoginActivity is reached the way the launcher
        // reaches it and not by naming the class.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    }

    private static void logInThroughTheForm(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.loginEmail)).setText("ana@snipe.example");
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        // The click starts the login request; the answer arrives later, so callers wait on its
        // outcome.
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void logInFromTheLauncherOpensTheFeed() {
        LoginActivity login = launch(launcher());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
        // Nothing is started before the form is used, so a first launch stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        logInThroughTheForm(login, "secret123");
        // Waiting on isFinishing holds back the checks below until the login answer has been
        // handled.
        AppFixture.await(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SharedPrefUtil.is("logged_in"));
        assertEquals("Ana", SharedPrefUtil.get("first_name"));
        assertEquals("female", SharedPrefUtil.get("gender"));
        assertEquals("", SharedPrefUtil.get("fb_id"));

        // The next start goes straight on.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
        AppFixture.await(() -> again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredLoginsNewTokenGoesWithCallsThatBuildNoParams() throws Exception {
        AppFixture.logIn();
        // A stored login makes LoginActivity finish on its own, with no form used.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
        AppFixture.await(() -> again.isFinishing());
        AppFixture.Answer wallet = new AppFixture.Answer();
        // getWishlist sends no parameters, so its 200 depends on the token taken by that relaunch
        // going along with it.
        HttpUtil.getWishlist(wallet);
        assertEquals(wallet.body, 200, wallet.await().status);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        LoginActivity login = launch(launcher());
        // Toasts are reset after the launch so the count rises only for this attempt's answer.
        ShadowToast.reset();
        logInThroughTheForm(login, "wrong");
        AppFixture.await(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Invalid email or password.", ShadowToast.getTextOfLatestToast());
        // A refused login keeps the form open and stores nothing.
        assertFalse(login.isFinishing());
        assertFalse(SharedPrefUtil.is("logged_in"));
    }

    @Test
    public void theTutorialShowsOnceWithFourPages() throws Exception {
        AppFixture.logIn();
        SharedPrefUtil.put("tutorial_shown", true);
        AppFixture.fix(AppFixture.MALL_LAT, AppFixture.MALL_LON);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first MainActivity starts the tutorial, and a second one built with the same prefs
        // starts nothing; that pair is the check that it shows once.
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), shown.getComponent().getClassName());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());

        // The tutorial is built from the very intent MainActivity sent, so it gets the same
        // extras.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, shown).setup().get();
        ViewPager pages = tutorial.findViewById(R.id.tutorialViewPager);
        assertEquals(4, pages.getAdapter().getCount());
        assertEquals("Ana!", ((TextView) tutorial.findViewById(R.id.tutorialUser)).getText().toString());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorialSkipBtn).getVisibility());
        // Skip is shown on the first page only; moving to page 1 hides it.
        pages.setCurrentItem(1);
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tutorialSkipBtn).getVisibility());
        pages.setCurrentItem(3);
        // After the jump to the last page, the fixture's frame step runs before the fourth page's
        // button is clicked, and that click finishes the tutorial.
        AppFixture.frames(tutorial);
        tutorial.findViewById(R.id.tutorialBtn4).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        AppFixture.logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The About row only records the activity it starts, and that intent is then used to build
        // the About screen.
        main.findViewById(R.id.menuAbout).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();

        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Snipe 2.1.0", ((TextView) screen.findViewById(R.id.aboutVersion)).getText().toString());
    }

    @Test
    public void logOutLandsOnTheLogInForm() throws Exception {
        AppFixture.logIn();
        // A non-default radius is stored first so that logout's reset to 4 can be seen.
        SharedPrefUtil.put("selected_radius", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menuLogout).performClick();

        assertTrue(main.isFinishing());
        assertFalse(SharedPrefUtil.is("logged_in"));
        assertEquals(4, SharedPrefUtil.getSelectedRadius());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A login screen opened from logout's intent must stay open, since logged_in is now false.
        LoginActivity login = launch(next);
        assertFalse(login.isFinishing());
    }

    @Test
    public void aDeepLinkedPromoComesFirstInTheFeed() throws Exception {
        // A promo link opened before any login is remembered as just its id under deep_link_uri.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("snipe://promo/3")));
        assertEquals("3", SharedPrefUtil.get("deep_link_uri"));

        MainActivity main = FeedTest.startFeed();
        // The test takes the card adapter's last item as the card shown first.
        assertEquals("3", FeedTest.cards(main).getLastItem().getId());
    }

    @Test
    public void eachPromoLinkOpensItsWalletPromoOnce() throws Exception {
        AppFixture.logIn();
        // Promo 1 is put in the wallet on the server and promo 9 is not, yet both links must open
        // WalletPromoItemActivity with their own promo.
        WalletTest.snipeOnServer("1", "1");
        // Two links in a row check that each launch replaces the id stored by the one before it,
        // so each feed opens its own promo.
        for (String id : new String[]{"9", "1"}) {
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse("snipe://promo/" + id)));
            MainActivity main = FeedTest.startFeed();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(WalletPromoItemActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(id, ((Promo) opened.getSerializableExtra("promo")).getId());
        }
    }
}
