/*
 * Checks the geofence path of the app under Robolectric. A feed started near a mall makes the app
 * start GeofenceTransitionsIntentService, and the test replays that recorded intent through the
 * service to check the notification it posts. Two more cases check that a fix outside every mall
 * starts no service, and that an event carrying an error code only logs the mapped message.
 */
package com.telrovan.snipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.telrovan.snipe.service.GeofenceTransitionsIntentService;
import com.telrovan.snipe.activity.LoginActivity;
import com.telrovan.snipe.activity.MainActivity;
import com.telrovan.snipe.util.GeofenceErrorMessages;
import com.telrovan.snipe.util.SharedPrefUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    @Rule
    public AppFixture app = new AppFixture();

    /**
     * The cast is needed because getSystemService returns Object, and the shadow of this manager
     * is what lists the posted notifications.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void enteringAMallPostsANotificationNamingIt() throws Exception {
        FeedTest.startFeed();
        AppFixture.settle();
        // Robolectric records the services the app starts instead of running them, so the next
        // started service is the transition intent the app built for the mall it entered.
        Intent transition = shadowOf(application()).getNextStartedService();
        assertEquals(GeofenceTransitionsIntentService.class.getName(), transition.getComponent().getClassName());

        // The recorded intent is handed to a newly built service and handled at once, so its
        // notification is posted before the asserts run.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, transition).create().handleIntent();
        assertEquals(1, shadowOf(notifications()).size());
        Notification notice = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("You are at Harbor Point Mall. Swipe for its promos!", shadowOf(notice).getContentText());
        // Tapping the notification goes through LoginActivity, which is read from the intent saved
        // in its PendingIntent.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void outsideEveryMallNothingIsPosted() throws Exception {
        AppFixture.logIn();
        AppFixture.fix(14.70, 121.10);
        SharedPrefUtil.put("selected_radius", 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until MainActivity has loaded its mall lookup, so the check below runs after
        // geofences could have been set up and not before.
        AppFixture.await(() -> MainActivity.locationIdToMallNameMap != null);
        AppFixture.settle();
        assertNull(shadowOf(application()).getNextStartedService());
    }

    @Test
    public void anEventWithAnErrorIsLoggedAndPostsNothing() {
        // Only the error extra is set, so the service reads the intent as a failed GeofencingEvent
        // and must not post anything.
        Intent failed = new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, failed).create().handleIntent();

        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(application().getString(R.string.geofence_not_available),
                ShadowLog.getLogsForTag("GeofenceTransitionsIntentService").get(0).msg);
        // A code with no mapped message falls back to a text that carries the raw number.
        assertEquals("Unknown geofence error: 7", GeofenceErrorMessages.getErrorString(application(), 7));
        assertTrue(GeofenceErrorMessages.getErrorString(application(), GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)
                .contains("too many geofences"));
    }
}
