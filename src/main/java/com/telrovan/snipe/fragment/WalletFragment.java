/*
 * Shows the user's saved promos in a two-column list grouped by location, and refreshes them from
 * the server. onCreateView binds a static adapter to the shared MainActivity.snipedPromos list,
 * padded with blank cells, and then starts getWishlist; the response is merged into that shared
 * list and its id list, sorted, pushed back into the adapter, and may open a promo whose id
 * matches MainActivity.sDeepLinkPromoId. onResume redraws from the same shared list. The adapter
 * turns the flat padded list into rows of two promos, showing a section header where the left
 * promo's location changes, and each cell opens a detail screen through a click handler that
 * ignores repeat taps for 500 ms.
 */
package com.telrovan.snipe.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telrovan.snipe.R;
import com.telrovan.snipe.activity.MainActivity;
import com.telrovan.snipe.activity.WalletPromoItemActivity;
import com.telrovan.snipe.object.Promo;
import com.telrovan.snipe.util.DateUtil;
import com.telrovan.snipe.util.HttpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletFragment extends Fragment {

    private static final String TAG = WalletFragment.class.getSimpleName();
    /**
     * Static so the network callback and onResume can reach the current adapter; it stays null
     * until the first onCreateView and is replaced each time the view is recreated.
     */
    public static WishListGridAdapter gridAdapter;

    public WalletFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wishlist_grid, null);
        ListView gridView = (ListView) view.findViewById(R.id.wishListGridView);

        // The adapter gets a padded copy of the shared list, so later changes to
        // MainActivity.snipedPromos show only after setItems re-pads it.
        gridAdapter = new WishListGridAdapter(getActivity(), R.layout.grid_wishlist, addBlankCouponAsSeparator(MainActivity.snipedPromos));
        gridView.setAdapter(gridAdapter);

        // Started after the adapter is assigned so the success callback finds gridAdapter non-null
        // and can redraw.
        getWishlist();
        return view;
    }

    public void getWishlist() {
        HttpUtil.getWishlist(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                Log.v(TAG, response);

                Promo deepLinkPromo = null;

                try {
                    JSONObject responseObj = new JSONObject(response);

                    // "data" is an object whose keys are location ids and whose values are arrays
                    // of promos; the key is passed into each Promo as its location id.
                    JSONObject data = responseObj.getJSONObject("data");
                    Iterator<?> locations = data.keys();

                    while (locations.hasNext()) {
                        String locationId = (String) locations.next();

                        JSONArray promos = data.getJSONArray(locationId);

                        for (int i = 0; i < promos.length(); i++) {
                            JSONObject promo = promos.getJSONObject(i);
                            Log.v(TAG, promo.toString());

                            // "categories" is a string that holds a JSON array and is parsed a
                            // second time; if it is missing, optString gives "" and new
                            // JSONArray("") throws, which jumps to the catch below and skips the
                            // rest of the response, the sort and the redraw.
                            JSONArray arr = new JSONArray(promo.optString("categories"));
                            String[] categories = new String[arr.length()];

                            for (int c = 0 ; c < arr.length() ; c ++) {
                                categories[c] = arr.optString(c);
                            }

                            String id = promo.optString("id");

                            // Only a promo whose id matches the pending deep link is kept; if the
                            // same id appears under several locations, the last one read wins.
                            if (id.equals(MainActivity.sDeepLinkPromoId)) {
                                deepLinkPromo = new Promo(
                                        id,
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
                                        promo.optString("logo"),
                                        categories,
                                        promo.optInt("is_exclusive"),
                                        promo.optString("end_date"),
                                        promo.optInt("opening_time"),
                                        promo.optInt("closing_time"));
                            }

                            Promo card = new Promo(
                                    id,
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
                                    promo.optString("logo"),
                                    categories,
                                    promo.optInt("is_exclusive"),
                                    promo.optString("end_date"),
                                    promo.optInt("opening_time"),
                                    promo.optInt("closing_time"));

                            // Removing before adding keeps at most one entry equal to card in the
                            // list and appends the fresh copy at the end; the sort below puts it
                            // back in order. List.remove(Object) drops only the first equal entry.
                            if (MainActivity.snipedPromos != null) {
                                MainActivity.snipedPromos.remove(card);
                                MainActivity.snipedPromos.add(card);
                                MainActivity.sSnipedPromoIds.remove(card.getId());
                                MainActivity.sSnipedPromoIds.add(card.getId());
                            }
                        }
                    }

                    if (MainActivity.snipedPromos != null) {
                        // The padding helper and the header check in getView compare only
                        // neighbouring entries, so this ordering decides how promos of one
                        // location end up grouped into sections.
                        Collections.sort(MainActivity.snipedPromos, new Promo.PromoMallNameComparator());
                    }

                    if (gridAdapter != null) {
                        // setItems pads the list again; notifyDataSetChanged is still needed for
                        // the ListView to rebuild its rows.
                        gridAdapter.setItems(MainActivity.snipedPromos);
                        gridAdapter.notifyDataSetChanged();
                    }

                    // Opened after the list is refreshed, so the wallet already shows the promo
                    // behind the detail screen.
                    if (deepLinkPromo != null) {
                        MainActivity.launchWalletPromo(deepLinkPromo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The error body is read for a "message" field; if it is not JSON, msg stays ""
                // and the toast is shown. The one message "wishlist is empty" is treated as a
                // normal outcome and shows no toast.
                if (responseBody != null) {
                    Log.e(TAG, new String(responseBody));
                    String msg = "";
                    try {
                        msg = new JSONObject(new String(responseBody)).optString("message");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    if (!msg.equals("wishlist is empty")) {
                        toast("Unable to get/update wishlist. Please try again later.");
                    }
                } else {
                    toast("Unable to get/update wishlist. Please try again later.");
                }
            }


            @Override
            public void onFinish() {
                // onFinish runs after either onSuccess or onFailure, so the timed event ends
                // whether or not the request worked.
                FlurryAgent.endTimedEvent("MAIN_SWIPE_WALLET");
                super.onFinish();
            }
        });
    }

    // Pads sections with an odd number of coupons with a null entry so each location starts on a new row.
    private static List<Promo> addBlankCouponAsSeparator(List<Promo> snipedPromos) {
        // Builds a new list and leaves the input unchanged. Example: locations A, A, A, B becomes
        // A, A, A, null, B, so B starts in a left cell; a section with an even count, or the last
        // section, gets no padding.
        List<Promo> result = new ArrayList<>();
        Promo prevPromo = null;
        int couponsThisSection = 0;
        for (Promo promo : snipedPromos) {
            Log.v(TAG, (promo == null? "null" : promo.getTitle()));
            // prevPromo is null only for the first entry, so no padding can come before the first
            // section.
            if (prevPromo != null && !promo.getLocationId().equals(prevPromo.getLocationId())) {
                if (couponsThisSection % 2 != 0) {
                    result.add(null);
                }
                couponsThisSection = 0;
            }
            result.add(promo);
            prevPromo = promo;
            couponsThisSection++;
        }
        return result;
    }

    private static class OnClickWalletItem implements View.OnClickListener {

        /**
         * Static, so one tap blocks taps on every wallet item, not only this one, until the
         * delayed reset runs.
         */
        private static boolean clicked = false;
        private Promo item;
        private Context context;

        public OnClickWalletItem(Promo item, Context context) {
            this.item = item;
            this.context = context;
        }

        @Override
        public void onClick(View v) {

            if (!clicked) {
                FlurryAgent.logEvent("WALLET_CLICK_COUPON", true);

                Intent intent = new Intent(context, WalletPromoItemActivity.class);
                intent.putExtra("promo", item);

                context.startActivity(intent);
                clicked = true;
            }

            // A reset is posted on every tap, including ignored ones; the first reset clears the
            // flag 500 ms after the tap that set it, so a second tap during that time opens
            // nothing.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            clicked = false;
                        }
                    }, 500);

        }
    }

    public static class WishListGridAdapter extends ArrayAdapter<Promo> {

        /**
         * One recycled row holds two cells, each with image, expiry overlay, price and discount,
         * plus a single section header above the row.
         */
        public static class ViewHolder {

            View item1, item2;
            ImageView image1, image2, imageViewOverlay1, imageViewOverlay2;
            TextView price1, discount1, price2, discount2, sectionText;
        }

        /**
         * The padded list that getCount, getItem and getView read; it can differ from the list
         * given to super, so ArrayAdapter's own add or remove methods do not change what is drawn.
         */
        private List<Promo> items;
        private final Typeface montserratRegularFont;
        private final Typeface stardosBoldFont;

        public WishListGridAdapter(Context context, int resource, List<Promo> objects) {
            super(context, resource, objects);
            // Both fonts are loaded from assets once per adapter and reused in every getView call.
            montserratRegularFont = Typeface.createFromAsset(
                    context.getAssets(), context.getString(R.string.path_font_montserrat_regular));
            stardosBoldFont = Typeface.createFromAsset(
                    context.getAssets(), context.getString(R.string.path_font_stardos_bold));
            this.items = objects;
        }

        @Override
        public int getCount() {
            // Rows hold two entries each and an odd tail still needs a row: 4 entries give 2 rows,
            // while 5 give Math.round(2.5f) = 3.
            return items != null ? Math.round(items.size() / 2f) : 0;
        }

        @Override
        public Promo getItem(int position) {
            // Indexes the flat padded list, not rows; getView asks for entries 2 × position and 2
            // × position + 1.
            return items != null ? items.get(position) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_wishlist, null);

                viewHolder = new ViewHolder();
                viewHolder.item1 = convertView.findViewById(R.id.item1);
                viewHolder.item2 = convertView.findViewById(R.id.item2);

                viewHolder.image1 = (ImageView) convertView.findViewById(R.id.image1);
                viewHolder.image2 = (ImageView) convertView.findViewById(R.id.image2);

                viewHolder.imageViewOverlay1 = (ImageView) convertView.findViewById(R.id.snipe_grid_wishlist_imageview_overlay1);
                viewHolder.imageViewOverlay2 = (ImageView) convertView.findViewById(R.id.snipe_grid_wishlist_imageview_overlay2);

                viewHolder.discount1 = (TextView) convertView.findViewById(R.id.discount1);
                viewHolder.discount2 = (TextView) convertView.findViewById(R.id.discount2);

                viewHolder.price1 = (TextView) convertView.findViewById(R.id.price1);
                viewHolder.price2 = (TextView) convertView.findViewById(R.id.price2);

                viewHolder.sectionText = (TextView) convertView.findViewById(R.id.sectionHeader);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Row 2 shows entries 4 and 5; either is null past the end of the list or where
            // padding put a blank.
            Promo item1 = position * 2 < items.size() ? getItem(position * 2) : null;
            Promo item2 = position * 2 + 1 < items.size() ? getItem(position * 2 + 1) : null;

            viewHolder.discount1.setTypeface(stardosBoldFont);
            viewHolder.discount2.setTypeface(stardosBoldFont);
            viewHolder.price1.setTypeface(montserratRegularFont);
            viewHolder.price2.setTypeface(montserratRegularFont);

            // The overlay is reset on both branches because recycled rows keep the state of the
            // last promo they showed.
            if (item1 != null && DateUtil.isExpired(item1)) {
                viewHolder.imageViewOverlay1.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageViewOverlay1.setVisibility(View.GONE);
            }

            if (item2 != null && DateUtil.isExpired(item2)) {
                viewHolder.imageViewOverlay2.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageViewOverlay2.setVisibility(View.GONE);
            }

            if (item1 != null) {
                ImageLoader.getInstance().displayImage(item1.getImgUrl(), viewHolder.image1);

                // Padding makes every section start at an even index, so left cells are never
                // blanks and getItem((position-1)*2) is always a promo. The header shows on the
                // first row and wherever the left promo's location differs from the row above.
                if (position == 0 || !item1.getLocationId().equals(getItem((position-1)*2).getLocationId())) {
                    viewHolder.sectionText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.sectionText.setVisibility(View.GONE);
                }

                // The mall name comes from MainActivity's location map when that map exists, which
                // gives null for a location not in it; otherwise the promo's own mall name is
                // used.
                String mallName = MainActivity.locationIdToMallNameMap != null ? MainActivity.locationIdToMallNameMap.get(item1.getLocationId()) : item1.getMallName();
                viewHolder.sectionText.setText(mallName);

                // An empty discount shows nothing rather than a lone "-".
                viewHolder.discount1.setText(item1.getDiscount().isEmpty() ? "" : "-" + item1.getDiscount());
                viewHolder.price1.setText("Php " + item1.getPriceNow());

                // A new listener is set on each bind because recycled rows would otherwise open
                // the promo they showed before.
                viewHolder.item1.setOnClickListener(new OnClickWalletItem(item1, getContext()));

                viewHolder.item1.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the empty cell's space, so the right cell stays
                // in its column.
                viewHolder.item1.setVisibility(View.INVISIBLE);
            }

            if (item2 != null) {
                ImageLoader.getInstance().displayImage(item2.getImgUrl(), viewHolder.image2);
                viewHolder.discount2.setText(item2.getDiscount().isEmpty() ? "" : "-" + item2.getDiscount());
                viewHolder.price2.setText("Php " + item2.getPriceNow());

                viewHolder.item2.setOnClickListener(new OnClickWalletItem(item2, getContext()));

                viewHolder.item2.setVisibility(View.VISIBLE);
            } else {
                viewHolder.item2.setVisibility(View.INVISIBLE);
            }

            return convertView;

        }

        public void setItems(List<Promo> objects) {
            // Re-pads the given list; callers follow it with notifyDataSetChanged.
            this.items = addBlankCouponAsSeparator(objects);
        }
    }


    private void toast(String msg) {
        // getActivity() is null once the fragment is detached, which can happen before a late
        // network callback arrives.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from the shared list, which may have changed while the fragment was in the
        // background.
        if (gridAdapter != null) {
            gridAdapter.setItems(MainActivity.snipedPromos);
            gridAdapter.notifyDataSetChanged();
        }

        Log.v(TAG, "onResume");
    }
}
