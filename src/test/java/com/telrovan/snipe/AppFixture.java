package com.telrovan.snipe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telrovan.snipe.activity.MainActivity;
import com.telrovan.snipe.api.ApiServer;
import com.telrovan.snipe.util.HttpUtil;
import com.telrovan.snipe.util.SharedPrefUtil;

import org.apache.http.Header;
import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Brings the API stand-in back to its seed before each test, and tears the image loader down
 * after it. Holds the steps the tests share: waiting for responses, a log-in, a GPS fix.
 */
public class AppFixture extends ExternalResource {

    /** Inside Harbor Point Mall (location 1) of the seed; Eastgate is 3 km, Northfield 6 km north. */
    public static final double MALL_LAT = 14.5500, MALL_LON = 121.0250;

    public ApiServer api;

    @Override
    protected void before() throws Throwable {
        api = startApi();
        api.reset();
        MainActivity.isDeepLinkPromoDisplayed = false;
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Starts the API stand-in. httpclient 4.5's proxy-auth step reads the connection from the one
     * context android-async-http shares between requests, and may meet another request's released
     * one; Android's own client has no such step, and no proxy is used here, so it is taken out.
     */
    public static ApiServer startApi() throws Exception {
        Field client = HttpUtil.class.getDeclaredField("CLIENT");
        client.setAccessible(true);
        ((DefaultHttpClient) ((AsyncHttpClient) client.get(null)).getHttpClient())
                .removeRequestInterceptorByClass(RequestProxyAuthentication.class);
        return ApiServer.start();
    }

    @Override
    protected void after() {
        ImageLoader.getInstance().destroy();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main looper for half a second, time enough for a request on this machine. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    /** A handler that records the last answer. */
    public static class Answer extends AsyncHttpResponseHandler {
        public int status;
        public String body;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            status = statusCode;
            body = new String(responseBody);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            status = statusCode;
            body = responseBody == null ? "" : new String(responseBody);
        }

        public Answer await() {
            AppFixture.await(() -> status != 0);
            return this;
        }
    }

    /** What LoginActivity does before its form: the client token. */
    public static void takeToken() throws Exception {
        Answer token = new Answer();
        HttpUtil.accessToken(token);
        HttpUtil.setAccessToken(new JSONObject(token.await().body).getString("access_token"));
    }

    /** The seed's user logged in, with what LoginActivity stores, the tutorial already seen. */
    public static void logIn() throws Exception {
        takeToken();
        Answer login = new Answer();
        HttpUtil.login("ana@snipe.example", "secret123", login);
        assertTrue(login.await().body, login.status == 200);
        SharedPrefUtil.put("logged_in", true);
        SharedPrefUtil.put("first_name", "Ana");
        SharedPrefUtil.put("gender", "female");
        SharedPrefUtil.put("tutorial_shown", false);
    }

    /** Sets the device's last GPS fix. */
    public static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    /** A finger drawn across the window from one point to another, in ten steps. */
    public static void drag(Activity activity, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10,
                    MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A second of screen frames: the clock moves on and the window is drawn, which is what ends
     * the pager's scrolls and the cards' animations.
     */
    public static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }
}
