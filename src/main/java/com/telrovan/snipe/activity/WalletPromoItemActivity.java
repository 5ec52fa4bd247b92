/*
 * Shows one coupon from the user's wallet, passed in as a serialized Promo extra, and lets the
 * user redeem it or drop it. onCreate picks either a discount layout or a description layout,
 * fills in prices, dates and images, and switches the controls on whether the coupon has expired.
 * Redeeming goes through an overlay, and a successful server call relabels the yes button "DONE".
 * The yes and back handlers then read that label as the sign that the coupon was used. Wallet
 * changes act on static lists held by MainActivity, and timed analytics events are ended and
 * started around each step.
 */
package com.telrovan.snipe.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telrovan.snipe.R;
import com.telrovan.snipe.SnipeApplication;
import com.telrovan.snipe.object.Promo;
import com.telrovan.snipe.util.Constants;
import com.telrovan.snipe.util.DateUtil;
import com.telrovan.snipe.util.HttpUtil;

import java.util.Map;

import org.apache.http.Header;

public class WalletPromoItemActivity extends Activity {

    private static final String TAG = WalletPromoItemActivity.class.getSimpleName();
    /**
     * Intent key for the coupon; onCreate casts the extra to Promo, so callers must put a
     * Serializable Promo under it.
     */
    public static final String EXTRA_PROMO = "promo";

    private Promo model;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_promo_item);

        // Read once here; every handler below works on this model.
        model = (Promo) getIntent().getSerializableExtra(EXTRA_PROMO);
        // A non-empty discount string selects the discount layout; otherwise the description
        // layout is used.
        boolean isDiscountType = !model.getDiscount().isEmpty();

        // Hides the group of views that is not in use; several views below are also picked from
        // one group or the other by this same flag.
        findViewById(isDiscountType ? R.id.snipe_view_coupon_relativelayout_texts2 : R.id.snipe_view_coupon_relativelayout_coupontexts).setVisibility(View.GONE);

        final ImageView image = (ImageView)findViewById(R.id.snipe_view_coupon_imageview_productimage);
        final ProgressBar progressBar= (ProgressBar)findViewById(R.id.snipe_view_coupon_progressbar);
        TextView textDiscount = (TextView)findViewById(R.id.snipe_view_coupon_autoresizetextview_discount);
        TextView textPriceBefore = (TextView)findViewById(R.id.snipe_view_coupon_autoresizetext_pricebefore);
        TextView textPriceNow = (TextView)findViewById(isDiscountType ? R.id.snipe_view_coupon_autoresizetextview_pricenow : R.id.snipe_view_coupon_autoresizetextview_pricenow2);
        TextView textDetails = (TextView)findViewById(isDiscountType ? R.id.snipe_view_coupon_autoresizetextview_details : R.id.snipe_view_coupon_autoresizetextview_details2);
        TextView textDescription = (TextView)findViewById(R.id.snipe_view_coupon_autoresizetextview_description);
        ImageView merchantImage = (ImageView)findViewById(isDiscountType ? R.id.snipe_view_coupon_imageview_merchantimage : R.id.snipe_view_coupon_imageview_merchantimage2);
        TextView textViewValidUntil = (TextView)findViewById(R.id.snipe_wallet_promo_item_textview_validuntil);
        TextView textViewExpired = (TextView)findViewById(R.id.snipe_activity_wallet_promo_textview_expired);
        TextView textViewRemoveFromWallet = (TextView)findViewById(R.id.snipe_activity_wallet_promo_textview_removefromwallet);

        Button buttonDelete = (Button)findViewById(R.id.snipe_activity_wallet_promo_button_delete);
        Button buttonRedeem = (Button)findViewById(R.id.snipe_activity_wallet_promo_button_redeem);

        Typeface montserratRegularFont = Typeface.createFromAsset(getAssets(), getString(R.string.path_font_montserrat_regular));
        Typeface montserratLightFont = Typeface.createFromAsset(getAssets(), getString(R.string.path_font_montserrat_light));
        Typeface stardosBoldFont = Typeface.createFromAsset(getAssets(), getString(R.string.path_font_stardos_bold));

        textDiscount.setTypeface(stardosBoldFont);
        textDescription.setTypeface(stardosBoldFont);
        textPriceBefore.setTypeface(montserratRegularFont);
        textPriceNow.setTypeface(montserratRegularFont);
        textDetails.setTypeface(montserratLightFont);
        textViewValidUntil.setTypeface(montserratRegularFont);
        textViewExpired.setTypeface(stardosBoldFont);

        // An expired coupon cannot be redeemed: redeem is disabled and the delete button takes the
        // place of the remove-from-wallet text.
        if(DateUtil.isExpired(model)){
            textViewExpired.setVisibility(View.VISIBLE);
            buttonRedeem.setEnabled(false);
            buttonDelete.setVisibility(View.VISIBLE);
            textViewRemoveFromWallet.setVisibility(View.GONE);
        }else {
            textViewExpired.setVisibility(View.GONE);
            buttonRedeem.setEnabled(true);
            buttonDelete.setVisibility(View.GONE);
            textViewRemoveFromWallet.setVisibility(View.VISIBLE);
        }

        if(isDiscountType){
            String discount = model.getDiscount();
            // Cuts the text at " off", so "20% off" becomes "20%" and is shown as "-20%" followed
            // by a newline.
            if (discount.contains(" off")) {
                discount = discount.substring(0, discount.indexOf(" off") );
            }
            textDiscount.setText("-"+ discount +"\n");

            textPriceBefore.setText("Before: Php " + model.getPriceBefore());
        }else{
            textDescription.setText(model.getDescription());
        }

        textPriceNow.setText("Php " + model.getPriceNow());
        textDetails.setText(model.getTitle());
        textViewValidUntil.setText(getString(R.string.snipe_string_valid_until) + " " + DateUtil.formatEndDate(model.getEndDate()));

        DisplayImageOptions options = SnipeApplication.getDisplayOptions();
        ImageLoader.getInstance().displayImage(model.getMerchantImgUrl(), merchantImage, options);
        // Shows a progress bar while the product image loads, keeping the image hidden until
        // loading ends, whether it succeeds or fails.
        ImageLoader.getInstance().displayImage(model.getImgUrl(), image, options, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                image.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // Turns bytes loaded into a percentage; for example, 512 of 2048 gives round(25.0)
                // = 25.
                progressBar.setProgress(Math.round(100.0f * current / total));
            }
        });

        // Ends the WALLET_CLICK_COUPON timed event, tagged with this coupon's mall, product and
        // merchant, then starts MAIN_VIEW_COUPON as a timed event.
        Map<String, String> param = Constants.initFlurryParams();
        param.put("mall", model.getMallName());
        param.put("product", model.getTitle());
        param.put("merchant_id", model.getMerchantId());
        FlurryAgent.endTimedEvent("WALLET_CLICK_COUPON", param);
        FlurryAgent.logEvent("MAIN_VIEW_COUPON", true);
    }

    public void onClickRemoveFromWallet(View v){
        // Removes the coupon from both shared wallet lists before the server replies;
        // removeFromServer adds it back if the request fails.
        MainActivity.sSnipedPromoIds.remove(model.getId());
        MainActivity.snipedPromos.remove(model);
        removeFromServer(model);

        // Closes right away without waiting for the server reply.
        finish();
    }

    public void onClickFinish(View v) {
        finish();
    }

    public void onClickRedeem(View v) {
        // Only shows the confirmation overlay; the redeem request is sent from onClickRedeemYes.
        // The timed COUPON_REDEEM event started here is ended either on a successful yes or in
        // onClickRedeemNo.
        findViewById(R.id.redeem_confirmation_overlay).setVisibility(View.VISIBLE);
        Map<String, String> param = Constants.initFlurryParams();
        param.put("mall", model.getMallName());
        param.put("product", model.getTitle());
        param.put("merchant_id", model.getMerchantId());
        FlurryAgent.endTimedEvent("COUPON_VIEW", param);
        FlurryAgent.logEvent("COUPON_REDEEM", true);
    }

    public void onClickRedeemYes(View v){
        final Button buttonYes = (Button) findViewById(R.id.btn_yes);
        // The yes button's label also serves as state: until a redeem succeeds, a tap sends the
        // request; once it reads "DONE", a tap leaves through onBackPressed.
        if(!buttonYes.getText().equals("DONE")) {
            HttpUtil.redeemCoupon(model.getPromoCode(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Map<String, String> param = Constants.initFlurryParams();
                    param.put("mall", model.getMallName());
                    param.put("product", model.getTitle());
                    param.put("merchant_id", model.getMerchantId());
                    FlurryAgent.endTimedEvent("COUPON_REDEEM", param);
                    // After a successful redeem, the overlay hides the no button, replaces the
                    // confirmation text with the promo code, and relabels yes so that the next tap
                    // closes the screen.
                    buttonYes.setText("DONE");
                    findViewById(R.id.btn_no).setVisibility(View.GONE);
                    findViewById(R.id.present_this_code).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.redeem_confirmation)).setText(model.getPromoCode());
                    FlurryAgent.endTimedEvent("REDEEM_YES", param);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // On failure the label stays unchanged and the coupon is added to
                    // MainActivity's queuedRedeemedPromos, only if it is not already there.
                    if (!MainActivity.queuedRedeemedPromos.contains(model)) {
                        MainActivity.queuedRedeemedPromos.add(model);
                    }
                }
            });
        }else{
            onBackPressed();
        }
    }

    public void onClickRedeemNo(View v){
        Map<String, String> param = Constants.initFlurryParams();
        param.put("mall", model.getMallName());
        param.put("product", model.getTitle());
        param.put("merchant_id", model.getMerchantId());
        // Ends the COUPON_REDEEM timed event started in onClickRedeem, hides the overlay, and
        // starts REDEEM_NO as a timed event.
        FlurryAgent.endTimedEvent("COUPON_REDEEM", param);
        findViewById(R.id.redeem_confirmation_overlay).setVisibility(View.GONE);
        FlurryAgent.logEvent("REDEEM_NO", true);
    }

    private void removeFromServer(final Promo promo) {
        // Sends the promo's id and location id to the server's ignored list.
        HttpUtil.addIgnoredList(promo.getId(), promo.getLocationId(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(responseBody != null) {
                    Log.v(TAG, new String(responseBody));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(responseBody != null) {
                    Log.e(TAG, new String(responseBody));
                }
                // Adds the coupon back to both shared lists, undoing the removal made in
                // onClickRemoveFromWallet.
                MainActivity.sSnipedPromoIds.add(promo.getId());
                MainActivity.snipedPromos.add(promo);

                Toast.makeText(WalletPromoItemActivity.this, "Unable to remove from coupon. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        final Button buttonYes = (Button) findViewById(R.id.btn_yes);
        // A "DONE" label means this coupon was redeemed on this screen.
        boolean isBtnYesDone = buttonYes.getText().equals("DONE");
        FlurryAgent.onEvent(isBtnYesDone ? "REDEEM_YES_BACK" : "COUPON_CLOSE", Constants.initFlurryParams());
        if(isBtnYesDone) {
            // A redeemed coupon is removed from the wallet lists only on the device; unlike
            // onClickRemoveFromWallet, no server call is made here.
            MainActivity.sSnipedPromoIds.remove(model.getId());
            MainActivity.snipedPromos.remove(model);

            super.onBackPressed();
        }else{
            // Without a redeem, the screen simply finishes and leaves the wallet lists unchanged.
            finish();
        }
    }
}
