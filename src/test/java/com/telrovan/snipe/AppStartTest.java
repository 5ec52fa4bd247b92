/*
 * Checks that a logged-in start of MainActivity with a GPS fix builds both sliding menus: the
 * category list in the left one and an attached fragment in the second frame.
 */
package com.telrovan.snipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.telrovan.snipe.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public AppFixture app = new AppFixture();

    @Test
    public void mainActivityStartsWithItsMenusInPlace() throws Exception {
        AppFixture.logIn();
        AppFixture.fix(AppFixture.MALL_LAT, AppFixture.MALL_LON);
        // setup runs the create, start and resume callbacks, so the menus exist when it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView menu = main.findViewById(android.R.id.list);
        // The header, then a row per entry of the categories array.
        assertEquals(main.getResources().getStringArray(R.array.categories).length + 1, menu.getCount());
        // The second frame is checked both as a view and through the fragment manager.
        assertNotNull(main.findViewById(R.id.menu_frame_two));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.menu_frame_two).isAdded());
    }
}
