/*
 * Shows nearby mall promos as a stack of cards in a vertical pager, with the top card at the
 * highest index, and keeps the user's ignore, snipe and redeem actions in step with the server. A
 * Play services client is connected in onCreate, and its onConnected callback is the shared
 * refresh path. The same path is re-entered when the filter menu closes with changed filters and
 * when the user comes back from the location settings screen. Each refresh reads the location,
 * radius, snipe code and selected categories, requests promos, then shuffles and shows them. It
 * also resends the queued promo lists, reloads the server's ignored list and rebuilds one geofence
 * per mall. The promo lists are static fields that onCreate replaces, so any static method that
 * touches them relies on onCreate having run first.
 */
package com.telrovan.snipe.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.telrovan.snipe.R;
import com.telrovan.snipe.adapter.CardAdapter;
import com.telrovan.snipe.dialog.FirstIgnoreDialog;
import com.telrovan.snipe.fragment.SlidingMenuFragment;
import com.telrovan.snipe.fragment.WalletFragment;
import com.telrovan.snipe.object.Promo;
import com.telrovan.snipe.service.GeofenceTransitionsIntentService;
import com.telrovan.snipe.util.Constants;
import com.telrovan.snipe.util.GeofenceErrorMessages;
import com.telrovan.snipe.util.HttpUtil;
import com.telrovan.snipe.util.SharedPrefUtil;
import com.telrovan.snipe.util.Utils;
import com.telrovan.snipe.view.VerticalViewPager;
import com.telrovan.snipe.view.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own Play services connection and geofence result callback, its pager's page and
 * swipe listener, and the listener of the first-ignore dialog. The left menu comes from the base
 * class as mFrag, is always cast to SlidingMenuFragment, and provides the category filter.
 */
public class MainActivity extends BaseSlidingActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ViewPager.OnPageChangeListener, ResultCallback<Status>,
        VerticalViewPager.Listener, FirstIgnoreDialog.Listener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Used both for the fused last location and for adding geofences, so addGeofences gives up
     * while it is not connected. Connected in onCreate and disconnected in onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;
    private VerticalViewPager mVerticalViewPager;
    /**
     * Last location used for a promo request. fetchPromos sets it, and the GPS listener measures
     * new fixes against it to decide whether to refetch.
     */
    private Location mLastLocation;
    private int offset = 0;
    private boolean fromGpsSettingsScreen = false;
    /**
     * Categories sent with the last request that had a location. The close handler of the menu
     * compares the current selection with this list to detect a filter change.
     */
    private List<String> categories;
    private boolean justLoggedIn = true;
    /**
     * Radius sent with promo requests. It starts at 0, so the first isRadiusChanged call returns
     * true whenever the stored radius is not 0, and stores that radius here.
     */
    private int mCurrentRadius = 0;
    private WalletFragment walletFragment;
    /**
     * Read from preferences when the activity is built, then replaced in the menu close handler
     * when the stored code differs. It is sent as-is with every promo request.
     */
    private String mCurrentSnipeCode = SharedPrefUtil.get("snipe_code");
    /**
     * Name of the last mall whose promos were read. A refetch caused by a location or radius
     * change compares against it, so the stack is not rebuilt when the user is still at the same
     * mall.
     */
    private String mLastMallName;
    private CardAdapter mAdapter;
    private TextView mLocationTextView;
    private FirstIgnoreDialog mFirstIgnoreDialog;
    private LocationListener locationListener;

    /**
     * Get mall name from mall id
     */
    public static HashMap<String, String> locationIdToMallNameMap;

    /**
     * List of promo ids that the current logged in user sniped.
     */
    public static List<String> sSnipedPromoIds;

    /**
     * List of promos already sniped by the user.
     */
    public static List<Promo> snipedPromos;
    /**
     * Sniped promos whose upload has not succeeded yet. addQueuedSnipedPromosToServer resends them
     * and removes each one once the server accepts it.
     */
    public static List<Promo> queuedSnipedPromos;
    /**
     * Promos the server holds as ignored, filled both by successful ignore calls and by the
     * ignored list loaded in onConnected. ignore() checks this list so it does not send the same
     * promo twice.
     */
    private static List<Promo> ignoredPromos;
    /**
     * Ignores whose upload failed, resent by addQueuedIgnoredPromosToServer on each refresh.
     */
    private static List<Promo> queuedIgnoredPromos;
    /**
     * Redeems waiting for upload. They are resent by promo code and dropped from the list on
     * success.
     */
    public static List<Promo> queuedRedeemedPromos;
    public static List<Promo> queuedRemovedPromos;

    /**
     * Indicates whether there is deep link promo displayed.
     */
    public static boolean isDeepLinkPromoDisplayed;

    /**
     * Promo id read from the stored deep link. The promo with this id is kept out of the shuffle
     * and put on top of the stack.
     */
    public static String sDeepLinkPromoId;

    /**
     * Rebuilt from every locations response, with one entry per mall, and then registered through
     * addGeofences.
     */
    private List<Geofence> mGeofenceList;

    /**
     * Set in onCreate. launchWalletPromo starts its activity from this instance, so it must not be
     * called before onCreate has run.
     */
    private static MainActivity sInstance;

    /**
     * Hands the app name string resource to the base sliding activity.
     */
    public MainActivity() {
        super(R.string.snipe_app_name);
    }

    /**
     * Sets up the window, resets the shared static lists, starts the client connection and builds
     * the pager and both side menus. The first promo load happens later, when the client calls
     * onConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Recreating the activity starts all the shared lists empty, which drops any entries left
        // from an earlier instance.
        sInstance = this;
        sSnipedPromoIds = new ArrayList<>();
        snipedPromos = new ArrayList<>();
        queuedSnipedPromos = new ArrayList<>();
        ignoredPromos = new ArrayList<>();
        queuedIgnoredPromos = new ArrayList<>();
        queuedRedeemedPromos = new ArrayList<>();
        mGeofenceList = new ArrayList<>();
        sDeepLinkPromoId = SharedPrefUtil.get("deep_link_uri");
        mFirstIgnoreDialog = new FirstIgnoreDialog(this, this);

        // The connection is asynchronous. The result arrives in onConnected, onConnectionSuspended
        // or onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();

        mLocationTextView = (TextView) findViewById(R.id.locationTextView);

        mVerticalViewPager = (VerticalViewPager) findViewById(R.id.vertical_viewpager);
        // The adapter starts empty and gets its cards from implementGetPromosByLocation.
        mAdapter = new CardAdapter(this, new ArrayList<Promo>(), mVerticalViewPager);
        mVerticalViewPager.setAdapter(mAdapter);
        mVerticalViewPager.setOnPageChangeListener(this);
        mVerticalViewPager.setCustomListener(this);

        // Inflate the right-side menu
        walletFragment = new WalletFragment();
        // The right-hand menu holds the wallet, while the left one holds the filter fragment from
        // the base class.
        getFragmentManager().beginTransaction().replace(R.id.menu_frame_two, walletFragment).commit();
        // Margin touch mode opens the menus only from a swipe at the screen edges, so swipes over
        // the cards still reach the pager.
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        getSlidingMenu().setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
        getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                Log.d(TAG, "at getSlidingMenu.onClosed");
                Utils.hideSoftKeyboard(MainActivity.this);
                // The behind offset is set back to 60 dp each time a menu closes, converted with
                // dpToPx.
                getSlidingMenu().setBehindOffset(dpToPx(60));

                // Refresh mall promos if filter was changed.
                String newSnipeCode = SharedPrefUtil.get("snipe_code");

                // The cards reload when the radius, the selected categories or the snipe code
                // differ from what was last used. isRadiusChanged() runs first and always stores
                // the new radius, so the later onConnected() call sees no radius change and
                // reloads the cards of the new filters.
                if (isRadiusChanged() || !MainActivity.this.categories.equals(((SlidingMenuFragment) mFrag)
                        .getSelectedCategories()) || !newSnipeCode.equals(mCurrentSnipeCode)) {
                    // Shown before the reload so the user knows new cards are on the way.
                    toast(getString(R.string.snipe_string_spiel_please_wait));
                    // Stored before onConnected runs, so the request that follows carries the new
                    // code.
                    mCurrentSnipeCode = newSnipeCode;
                    // Cleared again when the promo response has been handled.
                    mAdapter.setFastRefresh(true);
                    // onConnected(null) is the shared refresh path. It reloads the promos and also
                    // sends the redeemed, sniped and ignored promos still queued.
                    onConnected(null);
                }
                ((SlidingMenuFragment) mFrag).saveSelectedCategories();
            }
        });
        // Each time the wallet menu opens, the open is logged and the wishlist is reloaded.
        getSlidingMenu().setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                FlurryAgent.logEvent("MAIN_SWIPE_WALLET", Constants.initFlurryParams());
                walletFragment.getWishlist();
            }
        });

        // GPS updates are registered after the views exist, because a fix can lead straight into
        // fetchPromos and setMallNameInTextView.
        requestLocationUpdates();

        // Starts the tutorial while the flag reads true and then stores false, so it opens only
        // once.
        if (SharedPrefUtil.is("tutorial_shown", true)) {
            startActivity(new Intent(this, TutorialActivity.class));
            SharedPrefUtil.put("tutorial_shown", false);
        }

        // An empty stored id means a non-social login, so the timed login event that matches the
        // login type is ended.
        String fbId = SharedPrefUtil.get("fb_id");
        if (fbId.isEmpty()) {
            FlurryAgent.endTimedEvent("CLICK_LOG_IN", Constants.initFlurryParams());
        } else {
            FlurryAgent.endTimedEvent("CLICK_LOG_IN_FB", Constants.initFlurryParams());
        }
    }

    /**
     * Static, so it can be called without a reference to the activity. It works through sInstance.
     */
    public static void launchWalletPromo(Promo promo) {
        // The flag allows only one screen per promo link. LoginActivity clears it when a new link
        // opens the app.
        if (!isDeepLinkPromoDisplayed) {
            isDeepLinkPromoDisplayed = true;
            sInstance.startActivity(
                    new Intent(sInstance, WalletPromoItemActivity.class).putExtra("promo", promo));
        }
    }

    /**
     * Requests location updates directly from the GPS provider.
     */
    private void requestLocationUpdates() {
        // The listener compares each fix with mLastLocation and refetches only on a real move.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {

            public void onLocationChanged(Location location) {
                // Example: with no earlier location the first fix fetches, a fix 80 m from
                // mLastLocation is ignored, and one 150 m away fetches with fromLocationChange
                // set, which shows the location toast and may keep the current cards if the mall
                // is the same.
                if (mLastLocation == null || mLastLocation.distanceTo(location) > 100.0F) {
                    fetchPromos(location, true, false);
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        // A minimum time and distance of 0 delivers every GPS fix, so the 100 m check above is the
        // only filter.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    /**
     * Returns the device-specific pixels from the size values passed in dp units
     */
    private int dpToPx(int dp) {
        // Uses the horizontal physical dpi over the 160 baseline. Example: xdpi 320 gives a factor
        // of 2, so 60 dp becomes 120 px.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Short toast helper used for the in-activity messages.
     */
    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ignore the promo by putting it in the ignored coupon lists.
     */
    public void ignore(final Promo promo) {
        // A null promo does nothing.
        if (promo != null) {
            Log.v(TAG, promo.getTitle() + " scrolled down");

            // Add to ignored coupons list if not yet there
            if (ignoredPromos != null && !ignoredPromos.contains(promo) && queuedIgnoredPromos != null &&
                    !queuedIgnoredPromos.contains(promo)) {
                // Asynchronous. On success the promo joins ignoredPromos, and on failure it joins
                // the queue that onConnected resends.
                HttpUtil.addIgnoredList(promo.getId(),
                        promo.getLocationId(), new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody) {
                                Log.d(TAG, "Successfully ignored promo in server.");
                                // Add the promo in ignored list
                                ignoredPromos.add(promo);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headerArray, byte[] responseBody, Throwable error) {
                                Log.e(TAG, "Unable to ignore promo. Adding ignored promo in queue.");
                                // Add the promo in list of promos to be ignored
                                queuedIgnoredPromos.add(promo);
                                if (responseBody != null) {
                                    Log.e(TAG, new String(responseBody));
                                }
                            }
                        });
                // The analytics parameters name the mall, the product and the merchant of the
                // discarded card.
                Map<String, String> param = Constants.initFlurryParams();
                param.put("mall", promo.getMallName());
                param.put("product", promo.getTitle());
                param.put("merchant_id", promo.getMerchantId());
                FlurryAgent.onEvent("MAIN_SWIPE_DISCARD", param);
                FlurryAgent.endTimedEvent("MAIN_VIEW_COUPON", param);
                FlurryAgent.logEvent("ON_DISCARD_NEXT_COUPON", true);
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Also called with a null hint as the general refresh. On a radius change the stored
        // mLastLocation is reused, so there is no location toast and the same-mall check applies.
        // If it is still null, fetchPromos falls back to the fused last location. Otherwise the
        // fused location is read again.
        Log.v(TAG, "onConnected");
        if (isRadiusChanged()) {
            Log.d(TAG, "at onConnected() radius changed. mLastLocation is " + mLastLocation);
            fetchPromos(mLastLocation, false, true);
        } else {
            Log.d(TAG, "at onConnected() same radius");
            fetchPromos(null, false, false);
        }

        // Upload the queued promos not sent to the server yet because of connectivity issues.
        addQueuedRedeemedPromosToServer();
        addQueuedSnipedPromosToServer();
        addQueuedIgnoredPromosToServer();

        // Add the user ignored coupons to the list of ignored coupons
        HttpUtil.getIgnoredList(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody) {
                String response = new String(responseBody);
                Log.v(TAG, response);

                try {
                    JSONObject responseObj = new JSONObject(response);
                    JSONObject data = responseObj.getJSONObject("data");

                    Iterator<?> malls = data.keys();
                    // Loop through the locations
                    while (malls.hasNext()) {
                        String locationId = (String) malls.next();
                        JSONArray promos = data.getJSONArray(locationId);

                        // Loop through the promos of the mall
                        for (int i = 0; i < promos.length(); ++i) {
                            JSONObject promo = promos.getJSONObject(i);
                            Log.v(TAG, promo.toString());
                            Promo promoObj = new Promo(
                                    promo.optString("id"),
                                    promo.optString("product_name"),
                                    promo.optString("description"),
                                    promo.optString("photo"),
                                    promo.optString("short_code"),
                                    promo.optString("merchant_id"),
                                    "",
                                    locationId,
                                    promo.optString("discount"),
                                    promo.optString("from_price"),
                                    promo.optString("to_price"),
                                    promo.optString("logo"), new String[]{},
                                    promo.optInt("is_exclusive"),
                                    promo.optString("end_date"),
                                    promo.optInt("opening_time"),
                                    promo.optInt("closing_time"));
                            if (ignoredPromos != null && !ignoredPromos.contains(promoObj)) {
                                ignoredPromos.add(promoObj);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error the mall label is refreshed from the first card.
                    setMallNameInTextView(0);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    Log.e(TAG, new String(responseBody));
                }
            }
        });

        // Locations are reloaded on every refresh, and that also re-registers the geofences.
        implementGetAllLocations();
    }

    /**
     * With no network it only shows a toast and changes nothing. A given location is stored, and a
     * null one is replaced by the fused last location. If no location can be had at all, the user
     * is sent to the location settings.
     */
    private void fetchPromos(Location loc, final boolean fromLocationChange,
                             final boolean fromRadiusChange) {
        Log.d(TAG, "at fetchPromos() loc is " + loc);
        if (!Utils.isNetworkAvailable(this)) {
            Utils.showToast(this, getString(R.string.no_internet_connection));
        } else {
            if (loc != null) {
                mLastLocation = loc;
                if (!fromRadiusChange) {
                    toast(getString(R.string.snipe_string_spiel_location_change_detected));
                }
            } else {
                // The fused last location is null when the device has no cached fix.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                Log.d(TAG, "at fetchPromos() mLastLocation is " + mLastLocation);
            }
            if (mLastLocation != null) {
                // Hide "No coupon here" as this is just the default layout while data is still being fetched.
                findViewById(R.id.no_coupons).setVisibility(View.GONE);

                // Stored in the field so the menu close handler can tell whether the selection
                // changed since this request.
                categories = ((SlidingMenuFragment) mFrag).getSelectedCategories();
                JSONArray jsonArrayCategories = new JSONArray();
                List<String> list = new ArrayList<>();
                for (String category : categories) {
                    // The two header labels are never sent. Male and Female are kept in the local
                    // list to work out the gender, but are left out of the category array.
                    if (!category.equals("Categories") && !category.equals("Shop for")) {
                        list.add(category);

                        if (!category.equals("Male") && !category.equals("Female")) {
                            jsonArrayCategories.put(category);
                        }
                    }
                }

                // Example: the selection [Male, Shoes] gives gender "M" and categories ["Shoes"].
                // Both genders or neither gives "U".
                String gender = "U";
                if (list.contains("Male") && list.contains("Female")) {
                    gender = "U";
                } else if (list.contains("Male")) {
                    gender = "M";
                } else if (list.contains("Female")) {
                    gender = "F";
                }
                implementGetPromosByLocation(fromLocationChange, fromRadiusChange, gender, jsonArrayCategories);
            } else {
                // location is null
                Log.d(TAG, "location is NULL");
                toast("Please turn on GPS Location in your device settings.");
                // Sends the user to the location settings screen.
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                // When the user comes back, onResume sees this flag and runs onConnected again.
                fromGpsSettingsScreen = true;
            }
        }
    }

    /**
     * Sends the last location, radius, snipe code, gender and categories, then builds the card
     * stack from a response whose data object maps each mall name to an object holding its id and
     * promos.
     */
    private void implementGetPromosByLocation(final boolean fromLocationChange, final boolean fromRadiusChange, String gender,
                                              JSONArray categories) {
        Log.d(TAG, "at implementGetPromosByLocation radius is " + mCurrentRadius);
        HttpUtil.getPromos((float) mLastLocation.getLatitude(),
                (float) mLastLocation.getLongitude(), mCurrentRadius, mCurrentSnipeCode, gender,
                categories, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody) {
                        String response = new String(responseBody);
                        Log.v(TAG, response);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Promo deepLinkPromo = null;
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            JSONObject data = responseObj.getJSONObject("data");
                            ArrayList<Promo> cards = new ArrayList<>();

                            // Loop through malls (e.g. megamall, ayala, etc.)
                            Iterator<?> malls = data.keys();
                            // Set to false only when a location or radius change lands on the mall
                            // just read. In that case the loop stops and the current cards stay as
                            // they are.
                            boolean reloadCoupons = true;

                            while (malls.hasNext()) {
                                String mallName = (String) malls.next();
                                Log.v(TAG, mallName);
                                JSONObject mallObj = data.optJSONObject(mallName);
                                // Entries that are not objects are skipped.
                                if (mallObj == null) {
                                    continue;
                                }

                                if (fromLocationChange || fromRadiusChange) {
                                    // Example: mLastMallName is "A" and the response holds only
                                    // mall "A". The loop breaks, and the half-built list is
                                    // discarded without touching the adapter.
                                    if (mallName.equals(mLastMallName)) {
                                        reloadCoupons = false;
                                        break;
                                    }
                                    // Logged once for each mall in the response that differs from
                                    // the last one read.
                                    FlurryAgent.onEvent("CHANGE_MALL", Constants.initFlurryParams());
                                }

                                String locationId = mallObj.optString("id");
                                JSONArray promos = mallObj.optJSONArray("promos");
                                // A mall with no promo array is skipped and does not become
                                // mLastMallName.
                                if (promos == null) {
                                    continue;
                                }

                                Log.v(TAG, promos.toString());
                                // Loop through the promos of the mall
                                for (int i = 0; i < promos.length(); ++i) {
                                    JSONObject promo = promos.getJSONObject(i);
                                    String id = promo.optString("id");
                                    // The categories field is a string that holds JSON array text.
                                    // If it is missing, optString gives "", the JSONArray
                                    // constructor throws JSONException, and the whole response is
                                    // dropped in the catch below.
                                    JSONArray arr = new JSONArray(promo.optString("categories"));
                                    String[] categories = new String[arr.length()];
                                    for (int j = 0; j < arr.length(); j++) {
                                        categories[j] = arr.optString(j);
                                    }

                                    // The deep-linked promo is held apart so the shuffle cannot
                                    // bury it.
                                    if (id.equals(sDeepLinkPromoId)) {
                                        deepLinkPromo = new Promo(
                                                id,
                                                promo.optString("product_name"),
                                                promo.optString("description"),
                                                promo.optString("photo"),
                                                promo.optString("short_code"),
                                                promo.optString("merchant_id"),
                                                mallName,
                                                locationId,
                                                promo.optString("discount"),
                                                promo.optString("from_price"),
                                                promo.optString("to_price"),
                                                promo.optString("logo"),
                                                categories,
                                                promo.optInt("is_exclusive"),
                                                promo.optString("end_date"),
                                                promo.optInt("opening_time"),
                                                promo.optInt("closing_time"));
                                    } else {
                                        cards.add(new Promo(
                                                id,
                                                promo.optString("product_name"),
                                                promo.optString("description"),
                                                promo.optString("photo"),
                                                promo.optString("short_code"),
                                                promo.optString("merchant_id"),
                                                mallName,
                                                locationId,
                                                promo.optString("discount"),
                                                promo.optString("from_price"),
                                                promo.optString("to_price"),
                                                promo.optString("logo"),
                                                categories,
                                                promo.optInt("is_exclusive"),
                                                promo.optString("end_date"),
                                                promo.optInt("opening_time"),
                                                promo.optInt("closing_time")));
                                    }
                                }
                                // After the loop this names the last mall whose promos were read.
                                mLastMallName = mallName;
                            }

                            if (reloadCoupons) {
                                // The shuffled list gets the deep link promo appended as its last
                                // item. Because the pager shows the highest index on top, that
                                // promo appears first.
                                Collections.shuffle(cards);
                                if (deepLinkPromo != null) {
                                    cards.add(deepLinkPromo);
                                }
                                mAdapter.setItems(cards);
                                mAdapter.notifyDataSetChanged();
                                // Example: 5 shuffled cards plus the deep link promo make 6 items,
                                // so the pager jumps to index 5 and the label shows that card's
                                // mall.
                                int lastIndex = mAdapter.getCount() - 1;
                                mVerticalViewPager.setCurrentItem(lastIndex, true);
                                setMallNameInTextView(lastIndex);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a parse error the label is refreshed from the first card.
                            setMallNameInTextView(0);
                        }

                        // Reached after any parse outcome, but not on an HTTP failure.
                        mAdapter.setFastRefresh(false);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headerArray, byte[] responseBody, Throwable error) {
                        Log.e(TAG, "Unable to get promos. Please try again later.");
                        if (responseBody != null) {
                            Log.e(TAG, new String(responseBody));
                        }
                    }
                });
    }

    /**
     * Loads every mall location and rebuilds both the id-to-name map and the geofence list, then
     * registers the geofences.
     */
    private void implementGetAllLocations() {
        HttpUtil.getAllLocations(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody) {
                String response = new String(responseBody);
                Log.v(TAG, response);
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray locations = obj.getJSONArray("locations");
                    // The id-to-name map and the geofence list are rebuilt on every response.
                    locationIdToMallNameMap = new HashMap<>();
                    mGeofenceList.clear();
                    for (int i = 0; i < locations.length(); ++i) {
                        JSONObject location = locations.getJSONObject(i);
                        String mallName = location.optString("location_name");
                        locationIdToMallNameMap.put(location.optString("id"), mallName);
                        Log.v(TAG, mallName);
                        Log.v(TAG, "lat: " + Double.valueOf(location.optString("latitude")));
                        Log.v(TAG, "long: " + Double.valueOf(location.optString("longitude")));
                        Log.v(TAG, "rad: " + (Double.valueOf(location.optString("radius")) * 1000));
                        // The mall name doubles as the request id, so the transition service
                        // receives names.
                        mGeofenceList.add(new Geofence.Builder()
                                // Set the request ID of the geofence. This is a string to identify this geofence.
                                .setRequestId(mallName)
                                // Set the circular region of this geofence.
                                .setCircularRegion(
                                        Double.valueOf(location.optString("latitude")),
                                        Double.valueOf(location.optString("longitude")),
                                        Float.valueOf(location.optString("radius")) * 1000 + 1.0F
                                )
                                        // Set the expiration duration of the geofence. This geofence gets
                                        // automatically removed after this period of time.
                                .setExpirationDuration(DateUtils.WEEK_IN_MILLIS)
                                        // Set the transition types of interest. Alerts are only generated for these
                                        // transition. Only entry transitions are tracked.
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                        // Create the geofence.
                                .build()
                        );
                    }
                    // Runs only after the whole list is built. If the client is not connected yet,
                    // it logs and returns.
                    addGeofences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection gets the same no-internet toast as a failed one.
        Utils.showToast(this, getString(R.string.no_internet_connection));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Shown when the client cannot connect. The app makes no attempt to resolve the failure.
        Utils.showToast(this, getString(R.string.no_internet_connection));
        Log.v(TAG, "onConnectionFailed");
    }

    /**
     * On menu > about
     */
    public void onClickAbout(View v) {
        // Logs the tap and opens the about screen.
        FlurryAgent.onEvent("MENU_ABOUT", Constants.initFlurryParams());
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * On menu > logout
     */
    public void onClickLogout(View v) {
        // Clears the in-memory snipe and ignore lists, including their unsent queues, and resets
        // the stored login, radius and category preferences. It then logs out of the social login,
        // starts the login screen and finishes this activity.
        FlurryAgent.logEvent("MENU_LOGOUT");
        // Clean shtuff.
        sSnipedPromoIds.clear();
        snipedPromos.clear();
        queuedSnipedPromos.clear();
        ignoredPromos.clear();
        queuedIgnoredPromos.clear();
        SharedPrefUtil.put("logged_in", false);
        SharedPrefUtil.put("fb_id", "");
        SharedPrefUtil.put("selected_radius", 4);
        // One preference key per entry of the categories array. Example: 10 entries blank the keys
        // selected_categories0 to selected_categories9.
        int sz = getResources().getStringArray(R.array.categories).length;
        for (int i = 0; i < sz; ++i) {
            SharedPrefUtil.put("selected_categories" + i, "");
        }
        LoginManager.getInstance().logOut();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        FlurryAgent.endTimedEvent("MENU_LOGOUT", Constants.initFlurryParams());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // While the first-ignore dialog is up, any page change snaps back to the top card, so no
        // card is removed until the user proceeds.
        if (!mFirstIgnoreDialog.isShowing()) {
            handleOnPageSelected(position);
        } else {
            // Reset
            mVerticalViewPager.setCurrentItem(mAdapter.getCount() - 1);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The top card sits at the last index, so landing on count minus 2 means the top card was
     * swiped away. It is removed, and it is sent as ignored unless it was sniped or queued for
     * sniping.
     */
    private void handleOnPageSelected(int position) {
        setMallNameInTextView(position);
        // Example: 5 cards with the top at index 4. Selecting 3 removes item 4 and leaves 4 cards
        // with index 3 on top.
        if (position == mAdapter.getCount() - 2) {
            if (!snipedPromos.contains(mAdapter.getLastItem()) && !queuedSnipedPromos.contains(mAdapter.getLastItem())) {
                ignore(mAdapter.removeLastItem());
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.removeLastItem();
                mAdapter.notifyDataSetChanged();
            }
            FlurryAgent.logEvent("MAIN_SWIPE_DISCARD", Constants.initFlurryParams(), true);
        }

        // Position 0 is the bottom of the stack, that is, the last card left.
        if (position == 0) {
            FlurryAgent.onEvent("ON_ACTION_LAST_COUPON", Constants.initFlurryParams());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set by fetchPromos before it opens the location settings, so coming back retries the
        // refresh once.
        if (fromGpsSettingsScreen) {
            fromGpsSettingsScreen = false;
            onConnected(null);
        }

        // Paired with the deactivate call in onPause.
        AppEventsLogger.activateApp(this);
    }

    /**
     * HockeyApp stuff
     */
    private void checkForCrashes() {
        CrashManager.register(this, getString(R.string.hockeyapp_id));
    }

    private void checkForUpdates() {
        UpdateManager.register(this, getString(R.string.hockeyapp_id));
    }

    /**
     * Opens the left filter menu with animation and logs the tap.
     */
    public void onClickMenu(View v) {
        getSlidingMenu().showMenu(true);
        FlurryAgent.onEvent("MAIN_CLICK_MENU", Constants.initFlurryParams());
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest getGeofencingRequest() {
        // Built fresh on each call from the current mGeofenceList.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a GEOFENCE_TRANSITION_ENTER
        // notification when the geofence is added and if the device is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        return builder.build();
    }

    public void addGeofences() {
        // Precondition: the client must be connected, so a call made before onConnected only logs.
        if (!mGoogleApiClient.isConnected()) {
            Log.e(TAG, getString(R.string.googleapiclient_not_connected));
            return;
        }

        try {
            LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient,
                    getGeofencingRequest(),
                    getGeofencePendingIntent()
            ).setResultCallback(this); // Result processed in onResult().
        } catch (SecurityException securityException) {
            // Thrown when location permission is missing. It is logged and no geofences are added.
            logSecurityException(securityException);
        }
    }

    /**
     * Logs the permission error together with the exception's stack trace.
     */
    private void logSecurityException(SecurityException securityException) {
        Log.e(TAG, "Invalid location permission. " + "You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services issues
     * the Intent inside this PendingIntent whenever a geofence transition occurs for the current list
     * of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call returns the same pending intent
        // to the transition service, and Play services uses it for all the registered geofences.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onResult(Status status) {
        // Failures are logged with a readable message. Success is silent.
        if (!status.isSuccess()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(this, status.getStatusCode());
            Log.e(TAG, errorMessage);
        }
    }

    @Override
    protected void onDestroy() {
        // The GPS listener is removed here because it holds this activity and would otherwise keep
        // getting fixes after destroy. The Play services client, which holds it too, is disconnected.
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
        }
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session, which onStop ends.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the app-events activation that onResume started.
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Static, and it lazily creates the queue if it is missing. Each queued promo is resent by its
     * promo code, with one request per promo. Success drops it from the queue, and on failure it
     * stays queued for the next refresh.
     */
    public static void addQueuedRedeemedPromosToServer() {
        if (queuedRedeemedPromos == null) {
            queuedRedeemedPromos = new ArrayList<>();
        }
        Log.d(TAG, "About to add " + queuedRedeemedPromos.size() + " redeemed promos in server.");
        for (final Promo queuedRedeemedPromo : queuedRedeemedPromos) {
            HttpUtil.redeemCoupon(
                    queuedRedeemedPromo.getPromoCode(),
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody) {
                            queuedRedeemedPromos.remove(queuedRedeemedPromo);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headerArray, byte[] responseBody, Throwable error) {
                            if (!queuedRedeemedPromos.contains(queuedRedeemedPromo)) {
                                queuedRedeemedPromos.add(queuedRedeemedPromo);
                            }
                        }
                    });
        }
    }

    /**
     * Each queued snipe is sent to the wishlist. Success moves it into snipedPromos without
     * duplicates and out of the queue, and a failure keeps it queued.
     */
    public static void addQueuedSnipedPromosToServer() {
        if (snipedPromos == null) {
            snipedPromos = new ArrayList<>();
        }
        if (queuedSnipedPromos == null) {
            queuedSnipedPromos = new ArrayList<>();
        }
        if (sSnipedPromoIds == null) {
            sSnipedPromoIds = new ArrayList<>();
        }
        Log.d(TAG, "About to add " + queuedSnipedPromos.size() + " sniped promos in server.");
        for (final Promo queuedSnipedPromo : queuedSnipedPromos) {
            HttpUtil.addWishlist(queuedSnipedPromo.getId(),
                    queuedSnipedPromo.getLocationId(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody) {
                            Log.d(TAG, "Successfully sniped promo from server.");
                            if (!snipedPromos.contains(queuedSnipedPromo)) {
                                snipedPromos.add(queuedSnipedPromo);
                            }
                            queuedSnipedPromos.remove(queuedSnipedPromo);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headerArray, byte[] responseBody, Throwable error) {
                            Log.e(TAG, "Unable to save sniped promo in server. Adding sniped promo in queue.");
                            if (responseBody != null) {
                                Log.e(TAG, new String(responseBody));
                            }
                            // The id is recorded only when the promo was not already queued.
                            if (!queuedSnipedPromos.contains(queuedSnipedPromo)) {
                                queuedSnipedPromos.add(queuedSnipedPromo);
                                sSnipedPromoIds.add(queuedSnipedPromo.getId());
                            }
                        }
                    });
        }
    }

    /**
     * Each queued ignore is resent. Success moves it into ignoredPromos without duplicates and out
     * of the queue, and a failure keeps it for the next refresh.
     */
    public static void addQueuedIgnoredPromosToServer() {
        if (ignoredPromos == null) {
            ignoredPromos = new ArrayList<>();
        }
        if (queuedIgnoredPromos == null) {
            queuedIgnoredPromos = new ArrayList<>();
        }
        Log.d(TAG, "About to ignore " + queuedIgnoredPromos.size() + " promos in server.");
        for (final Promo queuedIgnoredPromo : queuedIgnoredPromos) {
            HttpUtil.addIgnoredList(queuedIgnoredPromo.getId(),
                    queuedIgnoredPromo.getLocationId(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headerArray, byte[] responseBody) {
                            Log.d(TAG, "Successfully ignored promo from server.");
                            if (!ignoredPromos.contains(queuedIgnoredPromo)) {
                                ignoredPromos.add(queuedIgnoredPromo);
                            }
                            queuedIgnoredPromos.remove(queuedIgnoredPromo);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headerArray, byte[] responseBody, Throwable error) {
                            Log.e(TAG, "Unable to ignore promo. Adding ignored promo in queue.");
                            if (responseBody != null) {
                                Log.e(TAG, new String(responseBody));
                            }
                            if (!queuedIgnoredPromos.contains(queuedIgnoredPromo)) {
                                queuedIgnoredPromos.add(queuedIgnoredPromo);
                            }
                        }
                    });
        }
    }

    /**
     * Check if radius is changed.
     *
     * @return true if changed, otherwise return false.
     */
    private boolean isRadiusChanged() {
        // Has a side effect, because it stores the new radius. Example: mCurrentRadius 0 and
        // stored radius 4 sets 4 and returns true, and a second call returns false. That is why it
        // must run before any other radius check in the same refresh.
        int selectedRadius = SharedPrefUtil.getSelectedRadius();
        Log.d(TAG, "at isRadiusChanged() selectedRadius is " + selectedRadius);
        Log.d(TAG, "at isRadiusChanged() mCurrentRadius is " + mCurrentRadius);
        boolean changed = false;
        if (mCurrentRadius != selectedRadius) {
            mCurrentRadius = selectedRadius;
            changed = true;
        }
        return changed;
    }

    /**
     * A null mall name at the position shows the no-coupons view and the fallback text. Either way
     * the label is upper-cased.
     */
    private void setMallNameInTextView(int position) {
        String mallName = mAdapter.getMallName(position);
        Log.d(TAG, "at setMallNameInTextView mallname is " + mallName);
        if (mallName == null) {
            mallName = "No Promos Here";
            findViewById(R.id.no_coupons).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_coupons).setVisibility(View.GONE);
        }
        mLocationTextView.setText(mallName.toUpperCase());
    }

    private void showFirstIgnoreDialog() {
        // Recreates the dialog if the field is null, then shows it.
        if (mFirstIgnoreDialog == null) {
            mFirstIgnoreDialog = new FirstIgnoreDialog(this, this);
        }
        mFirstIgnoreDialog.show();
    }

    @Override
    public void onSwipeDown() {
        // The flag is stored before the dialog shows, so the dialog appears only on the first
        // swipe-down ever.
        if (!SharedPrefUtil.is("is_first_ignore_done")) {
            SharedPrefUtil.put("is_first_ignore_done", true);
            showFirstIgnoreDialog();
        }
    }

    @Override
    public void onClickIgnoreProceed() {
        // Moving to count minus 2 runs onPageSelected, which removes the top card and ignores it.
        // Example: with 3 cards the pager moves to item 1.
        mVerticalViewPager.setCurrentItem(mAdapter.getCount() - 2);
    }
}
