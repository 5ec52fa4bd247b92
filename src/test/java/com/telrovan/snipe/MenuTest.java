/*
 * Checks MainActivity's sliding menu: the greeting, the radius radios, the category and sex rows,
 * the exclusive-code entry and the feedback row. Each test starts the feed through FeedTest, opens
 * the menu and acts on the menu's views. Closing with back is when changed filters trigger a
 * refetch, and the refetch is announced by a please-wait toast. Selections are read from
 * SlidingMenuFragment and SharedPrefUtil, and the feed's promo titles show what the server
 * returned for them.
 */
package com.telrovan.snipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telrovan.snipe.activity.MainActivity;
import com.telrovan.snipe.fragment.RemoveCodeDialogFragment;
import com.telrovan.snipe.fragment.SlidingMenuFragment;
import com.telrovan.snipe.util.SharedPrefUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Rule
    public AppFixture app = new AppFixture();

    private static SlidingMenuFragment openMenu(MainActivity main) {
        // The handler is called directly with a null view instead of clicking a button.
        main.onClickMenu(null);
        assertTrue(main.getSlidingMenu().isMenuShowing());
        // The menu lives in the menu_frame container, so the fragment is looked up there to read
        // its selections.
        return (SlidingMenuFragment) main.getFragmentManager().findFragmentById(R.id.menu_frame);
    }

    /** Taps the row of the categories array's index. */
    private static void tapRow(MainActivity main, int index) {
        ListView list = main.findViewById(android.R.id.list);
        // List positions run one ahead of the array index; for example, index 10 is clicked as
        // position 11. The first child is passed as the view for every row, so only the position
        // decides which row is tapped.
        list.performItemClick(list.getChildAt(0), index + 1, index + 1);
    }

    private static void closeMenu(MainActivity main) {
        // The reset comes first, so any toast read after closing can only have come from the
        // close.
        ShadowToast.reset();
        // Back closes the open menu instead of leaving the activity.
        main.onBackPressed();
        assertFalse(main.getSlidingMenu().isMenuShowing());
    }

    private static void enterCode(MainActivity main, String code) {
        // The deals button has to reveal the code entry before text can be typed. settle then lets
        // the server's verdict on the code arrive.
        main.findViewById(R.id.header_sliding_menu_exclusive_deals_linearlayout_dealsbutton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.header_sliding_menu_exclusive_deals_linearlayout_snipecode).getVisibility());
        ((EditText) main.findViewById(R.id.header_sliding_menu_exclusive_deals_edittext_snipecode)).setText(code);
        main.findViewById(R.id.header_sliding_menu_exclusive_deals_textview_enter).performClick();
        AppFixture.settle();
    }

    /** Clear on a verified code, then the given answer to the confirmation. */
    private static void answerRemoveCode(MainActivity main, int answer) {
        main.findViewById(R.id.header_sliding_menu_exclusive_deals_textview_clear).performClick();
        // The confirmation is a DialogFragment that appears only after the main looper runs. The
        // second idle lets the chosen answer take effect before the caller checks the stored code.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("RemoveCodeDialogFragment"))
                .getDialog().findViewById(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headerGreetsAndTheRadiusRadioFollowsThePrefs() throws Exception {
        // A stored 2 is shown as the 4 km radio, so prefs and radios do not hold the same numbers.
        // Checking 8 km stores 4, and my reach stores 0.
        SharedPrefUtil.put("selected_radius", 2);
        MainActivity main = FeedTest.startFeed();
        openMenu(main);

        assertEquals("Hi, Ana", ((TextView) main.findViewById(R.id.userName)).getText().toString());
        RadioGroup radius = main.findViewById(R.id.header_sliding_menu_radius_radiogroup_reach);
        assertEquals(R.id.header_sliding_menu_radius_radiobutton_4km, radius.getCheckedRadioButtonId());
        ((RadioButton) main.findViewById(R.id.header_sliding_menu_radius_radiobutton_8km)).setChecked(true);
        assertEquals(4, SharedPrefUtil.getSelectedRadius());
        ((RadioButton) main.findViewById(R.id.header_sliding_menu_radius_radiobutton_my_reach)).setChecked(true);
        assertEquals(0, SharedPrefUtil.getSelectedRadius());
    }

    @Test
    public void rowsToggleButNeverLeaveNoCategoryOrSex() throws Exception {
        MainActivity main = FeedTest.startFeed();
        SlidingMenuFragment menu = openMenu(main);

        // Index 0 is tapped to show that this row never enters the selection as a category.
        tapRow(main, 0);
        // Index 10 is tapped before 1 to 9, so each category row is switched once, and still one
        // category stays on.
        tapRow(main, 10);
        assertFalse(menu.getSelectedCategories().contains("Categories"));
        for (int i = 1; i <= 9; i++) {
            tapRow(main, i);
        }
        // The last category and the only sex stay on.
        tapRow(main, 12);
        assertEquals(Arrays.asList("Others", "Female"), menu.getSelectedCategories());
        // Turning Male on first lets Female go off, so the sex changes instead of being left
        // empty.
        tapRow(main, 11);
        tapRow(main, 12);
        assertEquals(Arrays.asList("Others", "Male"), menu.getSelectedCategories());
    }

    @Test
    public void changedFiltersRefetchOnCloseAndAreKept() throws Exception {
        MainActivity main = FeedTest.startFeed();
        openMenu(main);
        closeMenu(main);
        // Opening and closing with no change refetches nothing, so no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());

        openMenu(main);
        tapRow(main, 1);
        tapRow(main, 2);
        closeMenu(main);
        // Changed rows make the close show the please-wait toast and refetch. The wait ends when
        // the feed holds only the promo that matches the new filters.
        assertEquals(main.getString(R.string.snipe_string_spiel_please_wait), ShadowToast.getTextOfLatestToast());
        AppFixture.await(() -> FeedTest.titles(main).equals(new HashSet<>(Arrays.asList("Lipstick Set"))));

        // A new feed still has the changed categories, so the filters outlive the activity that
        // set them.
        MainActivity next = FeedTest.startFeed();
        assertFalse(((SlidingMenuFragment) next.getFragmentManager().findFragmentById(R.id.menu_frame))
                .getSelectedCategories().contains("Food"));
        assertEquals(new HashSet<>(Arrays.asList("Lipstick Set")), FeedTest.titles(next));
    }

    @Test
    public void aReachChangedWithTheCategoriesReloadsTheCards() throws Exception {
        MainActivity main = FeedTest.startFeed();
        openMenu(main);
        ((RadioButton) main.findViewById(R.id.header_sliding_menu_radius_radiobutton_8km)).setChecked(true);
        tapRow(main, 1);
        // The reach and a category were both changed before this one close, which must reload the
        // cards with both changes applied.
        closeMenu(main);
        AppFixture.await(() -> FeedTest.titles(main).contains("Desk Lamp"));
        assertFalse(FeedTest.titles(main).contains("Burger Meal"));
    }

    @Test
    public void aStoredCodeCountsFromTheFirstFetch() throws Exception {
        // A code stored before the feed starts counts from the first fetch, so the exclusive promo
        // is there at once. Closing the menu later then finds nothing changed.
        SharedPrefUtil.put("snipe_code", "SNIPEVIP");
        MainActivity main = FeedTest.startFeed();
        assertTrue(FeedTest.titles(main).contains("Wireless Earbuds"));
        openMenu(main);
        closeMenu(main);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKnownCodeUnlocksTheExclusivePromo() throws Exception {
        SharedPrefUtil.put("gender", "male");
        MainActivity main = FeedTest.startFeed();
        openMenu(main);
        // The code is typed in lower case, and it is stored and shown upper-cased once the server
        // accepts it.
        enterCode(main, "snipevip");

        assertEquals("SNIPEVIP", SharedPrefUtil.get("snipe_code"));
        TextView verified = main.findViewById(R.id.header_sliding_menu_exclusive_deals_textview_verified_snipecode);
        assertEquals(View.VISIBLE, verified.getVisibility());
        assertEquals("SNIPEVIP", verified.getText().toString());
        closeMenu(main);
        AppFixture.await(() -> FeedTest.titles(main).contains("Wireless Earbuds"));
    }

    @Test
    public void anUnknownCodeShowsTheErrorAndClearsTheStoredOne() throws Exception {
        SharedPrefUtil.put("snipe_code", "SNIPEVIP");
        MainActivity main = FeedTest.startFeed();
        openMenu(main);
        // Cancel in the confirmation leaves the stored code in place; proceed empties it.
        answerRemoveCode(main, R.id.snipe_dialogfragment_removecode_textview_cancel);
        assertEquals("SNIPEVIP", SharedPrefUtil.get("snipe_code"));

        answerRemoveCode(main, R.id.snipe_dialogfragment_removecode_textview_proceed);
        assertEquals("", SharedPrefUtil.get("snipe_code"));

        EditText field = main.findViewById(R.id.header_sliding_menu_exclusive_deals_edittext_snipecode);
        field.setText("NOPE");
        // With the stored code gone, clear just empties the typed text.
        main.findViewById(R.id.header_sliding_menu_exclusive_deals_textview_clear).performClick();
        assertEquals("", field.getText().toString());

        // A refused code shows the error and also wipes a code that was stored before it.
        SharedPrefUtil.put("snipe_code", "SNIPEVIP");
        enterCode(main, "NOPE");
        assertEquals(View.VISIBLE, main.findViewById(R.id.header_sliding_menu_exclusive_deals_textview_error).getVisibility());
        assertEquals("", SharedPrefUtil.get("snipe_code"));
    }

    @Test
    public void theFeedbackRowWritesAnEmail() throws Exception {
        MainActivity main = FeedTest.startFeed();
        // A mail app is registered for SENDTO mailto so that the intent sent by the row resolves
        // in the test's package manager.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(email, mailApp);
        openMenu(main);
        // The feedback row is the last index of the categories array.
        tapRow(main, main.getResources().getStringArray(R.array.categories).length - 1);

        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("feedback@mail.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
