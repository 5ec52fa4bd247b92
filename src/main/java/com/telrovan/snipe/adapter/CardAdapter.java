/*
 * Supplies a vertical pager with coupon cards built from a list of Promo items, where slot 0 holds
 * a null and yields a blank page. instantiateItem inflates a card, chooses a discount layout or a
 * description layout, colors the card by the promo's first category, and loads its images while
 * showing a progress bar. A touch listener on each card lets a drag that starts in the left third
 * tilt the card downward. Once the finger passes three quarters of the width, the card slides off
 * to the right and snipe() runs. snipe() records the promo in MainActivity's static lists and
 * posts it to the server. On success it sorts the sniped list into the wallet grid. The drag
 * offsets live in adapter fields shared by all cards and are reset on each new touch.
 */
package com.telrovan.snipe.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.telrovan.snipe.activity.MainActivity;
import com.telrovan.snipe.dialog.FirstSnipeDialog;
import com.telrovan.snipe.fragment.WalletFragment;
import com.telrovan.snipe.object.Promo;
import com.telrovan.snipe.util.Constants;
import com.telrovan.snipe.util.DateUtil;
import com.telrovan.snipe.util.HttpUtil;
import com.telrovan.snipe.util.SharedPrefUtil;
import com.telrovan.snipe.view.VerticalViewPager;
import com.telrovan.snipe.view.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class CardAdapter extends PagerAdapter {
	
	private static final String TAG = CardAdapter.class.getSimpleName();

	private Context mContext;
	/**
	 * When true, getItemPosition reports every page as changed, so each notifyDataSetChanged
	 * rebuilds all cards.
	 */
	private boolean mFastRefresh = true;
	private List<Promo> items;
	private final DisplayImageOptions options;
	private VerticalViewPager mVerticalViewPager;
	private ViewGroup container;
	/**
	 * Previous and current downward offset of the card being dragged, as fractions of the card
	 * body's height. These two fields are shared by all cards rather than kept per card.
	 */
	private float mPrevY, mCurrY;
	/**
	 * Cards that were inflated and added to the container. The blank view for the null slot is
	 * never added here.
	 */
	private List<View> views;
	private Typeface montserratRegularFont, montserratLightFont, stardosBoldFont;
	/**
	 * Holds whichever card listener most recently received a touch, and is exposed through
	 * getTouchListener().
	 */
	private View.OnTouchListener touchListener;

	public CardAdapter(Context context, List<Promo> items,
			VerticalViewPager verticalViewPager) {
		// The given list is modified in place, because a null is inserted at its front below.
		this.mContext = context;
		this.items = items;
		options = SnipeApplication.getDisplayOptions();
		mVerticalViewPager = verticalViewPager;
		montserratRegularFont = Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.path_font_montserrat_regular));
		montserratLightFont = Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.path_font_montserrat_light));
		stardosBoldFont = Typeface.createFromAsset(context.getAssets(),
				context.getString(R.string.path_font_stardos_bold));
		views = new ArrayList<View>();
		items.add(0, null);	// index 0 is reserved for empty view
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Get item in their passed order
	 */
	public Promo getItem(int position) {
		// Positions count the reserved slot, so position 0 returns null and the first promo is at
		// position 1.
		return items.get(position);
	}
	
	public void setItems(List<Promo> items){
		// The new list also gets a null inserted at its front in place, and all previously tracked
		// views are forgotten.
		this.items = items;
		views = new ArrayList<View>();
		items.add(0, null);	// index 0 is reserved for empty view
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		this.container = container;
		ViewHolder viewHolder;
		final Promo model = getItem(position);
		View v = null;
		if (model == null) {
			v = new View(getContext());
		} else {
			// A non-empty discount string selects the discount layout. getDiscount() must not
			// return null.
			boolean isDiscountType = !model.getDiscount().isEmpty();
			viewHolder = new ViewHolder();
			v = LayoutInflater.from(getContext()).inflate(
					R.layout.snipe_view_coupon, null, false);

			// hide unused layout
			v.findViewById(
					isDiscountType ? R.id.snipe_view_coupon_relativelayout_texts2
							: R.id.snipe_view_coupon_relativelayout_coupontexts)
					.setVisibility(View.GONE);

			// initialize views
			viewHolder.image = (ImageView) v
					.findViewById(R.id.snipe_view_coupon_imageview_productimage);
			viewHolder.progressBar = (ProgressBar) v
					.findViewById(R.id.snipe_view_coupon_progressbar);
			viewHolder.textDiscount = (TextView) v
					.findViewById(R.id.snipe_view_coupon_autoresizetextview_discount);
			viewHolder.textPriceBefore = (TextView) v
					.findViewById(R.id.snipe_view_coupon_autoresizetext_pricebefore);
			viewHolder.textPriceNow = (TextView) v
					.findViewById(isDiscountType ? R.id.snipe_view_coupon_autoresizetextview_pricenow
							: R.id.snipe_view_coupon_autoresizetextview_pricenow2);
			viewHolder.textDetails = (TextView) v
					.findViewById(isDiscountType ? R.id.snipe_view_coupon_autoresizetextview_details
							: R.id.snipe_view_coupon_autoresizetextview_details2);
			viewHolder.textDescription = (TextView) v
					.findViewById(R.id.snipe_view_coupon_autoresizetextview_description);
			viewHolder.textEndDate = (TextView) v
					.findViewById(R.id.snipe_view_coupon_textview_validuntil);
			viewHolder.couponTop = (ImageView) v
					.findViewById(R.id.snipe_view_coupon_imageview_top);
			viewHolder.couponBody = (LinearLayout) v
					.findViewById(R.id.snipe_view_coupon_linearlayout_body);
			viewHolder.merchantImage = (ImageView) v
					.findViewById(isDiscountType ? R.id.snipe_view_coupon_imageview_merchantimage
							: R.id.snipe_view_coupon_imageview_merchantimage2);
			viewHolder.imageViewExclusive = (ImageView) v
					.findViewById(R.id.snipe_view_coupon_imageview_exclusive);
			// The holder is stored on the card view. The image listeners below capture it
			// directly.
			v.setTag(viewHolder);        

			viewHolder.textDiscount.setTypeface(stardosBoldFont);
			viewHolder.textDescription.setTypeface(stardosBoldFont);
			viewHolder.textPriceBefore.setTypeface(montserratRegularFont);
			viewHolder.textPriceNow.setTypeface(montserratRegularFont);
			viewHolder.textDetails.setTypeface(montserratLightFont);
			viewHolder.textEndDate.setTypeface(montserratRegularFont);
			viewHolder.textEndDate.setText(mContext
					.getString(R.string.snipe_string_valid_until)
					+ " "
					+ DateUtil.formatEndDate(model.getEndDate()));
			// The card's color scheme comes from the first category alone, so getCategories() must
			// hold at least one entry.
			viewHolder.textEndDate.setTextColor(mContext.getResources()
					.getColor(getValidUntilTextColor(model.getCategories()[0])));
			Log.v(TAG, model.getImgUrl());

			// set coupon design
			viewHolder.couponBody.setBackgroundResource(getCouponBodyResource(model
					.getCategories()[0]));
			// The top strip takes the category of the card before this one, so it matches the card
			// it follows. For example, at position 3 with item 2 in a blue category, the strip is
			// blue. For position 1 the previous slot is the null, so the card's own category is
			// used.
			viewHolder.couponTop
					.setImageResource(getCouponTopResource(position == 0
							|| getItem(position - 1) == null ? model.getCategories()[0]
							: getItem(position - 1).getCategories()[0]));

			if (model.isExclusive()) {
				viewHolder.imageViewExclusive.setVisibility(View.VISIBLE);
			} else {
				viewHolder.imageViewExclusive.setVisibility(View.GONE);
			}

			// set values
			if (isDiscountType) {
				String discount = model.getDiscount();
				// For example, "20% off" is cut to "20%" and then shown as "-20%". A value without
				// " off" is shown whole with the minus sign.
				if (discount.contains(" off")) {
					discount = discount.substring(0, discount.indexOf(" off"));
				}
				viewHolder.textDiscount.setText("-" + discount);
				viewHolder.textPriceBefore.setText("Before: Php "
						+ model.getPriceBefore());
			} else {
				viewHolder.textDescription.setText(model.getDescription());
			}
			viewHolder.textPriceNow.setText("Php " + model.getPriceNow());
			viewHolder.textDetails.setText(model.getTitle());

			ImageLoader.getInstance().displayImage(model.getMerchantImgUrl(),
					viewHolder.merchantImage, options);

			// set load image progress
			ImageLoader.getInstance().displayImage(model.getImgUrl(),
					viewHolder.image, options, new SimpleImageLoadingListener(){
						// While loading, the image view is hidden and the progress bar restarts at
						// 0. Both the failure and the completion callbacks hide the bar and show
						// the image view again.
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							viewHolder.progressBar.setProgress(0);
							viewHolder.progressBar.setVisibility(View.VISIBLE);
							viewHolder.image.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							viewHolder.progressBar.setVisibility(View.GONE);
							viewHolder.image.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							viewHolder.progressBar.setVisibility(View.GONE);
							viewHolder.image.setVisibility(View.VISIBLE);        						
						}
					}, new ImageLoadingProgressListener() {				            
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {
							// Converts bytes read into a percentage; for example, 512 of 1024
							// gives 50.
							viewHolder.progressBar.setProgress(Math.round(100.0f * current / total));
						}
					});

			final View swipeView = v.findViewById(R.id.snipe_view_coupon_swipeportion);
			final LinearLayout couponBody = (LinearLayout) v.findViewById(R.id.snipe_view_coupon_linearlayout_body);

			swipeView.setOnTouchListener(new View.OnTouchListener() {

				// Per-card drag state. Once swipedRight is set, every later touch on this card is
				// consumed and ignored.
				boolean touchedFromLeft = false;
				boolean swipedRight = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Records this listener as the most recently touched one, before the event is
					// handled.
					touchListener = this;
					if (!swipedRight) {
						// swipe action here
						float xc = couponBody.getWidth() * 2 / 3, yc = couponBody.getHeight() * 2 / 3, x = couponBody.getWidth() - event.getX(), y = event.getY();
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							couponBody.clearAnimation();
							// Offsets are reset on every new touch, since they are shared by all
							// cards.
							mPrevY = mCurrY = 0;
							// Only a drag that begins in the left third counts; with a width of
							// 300 the touch must start below 100.
							if (event.getX() < couponBody.getWidth()/3) 
								touchedFromLeft = true;	
							break;
						case MotionEvent.ACTION_UP:
							// When the finger lifts before the swipe completes, the card slides
							// back to rest over 500 ms, the drag ends and vertical paging is
							// re-enabled.
							if (touchedFromLeft) {
								// Runs only while a drag is active; a touch that did not start on
								// the left leaves the card and the paging flag unchanged.
								animateTranslateDown(couponBody, mCurrY, 0, 500);
								mPrevY = mCurrY = 0;
								touchedFromLeft = false;
								mVerticalViewPager.setSwipeable(true);
							}
							break;
						case MotionEvent.ACTION_MOVE:
							if (touchedFromLeft) {		
								// For example, with a 300×300 body and the finger at (250, 100): x
								// - xc = 50 - 200 = -150 and yc - y = 200 - 100 = 100, so atan2
								// gives about -56°.
								float angle = (float) Math.toDegrees(Math.atan2(x - xc, yc - y));
								mPrevY = mCurrY;
								// The offset is a fraction of the body's own height. An angle of
								// 0° gives 0.02 and -30° gives 0.05. Angles above 20° give a
								// negative offset, and that move event is skipped, the card
								// staying where it was.
								mCurrY = (20-angle) * 0.001f;
								if (mCurrY < 0) {
									mCurrY = mPrevY;
									break;
								}
								// A zero duration moves the card at once to the new offset, and
								// fill-after keeps it there until the next animation.
								animateTranslateDown(couponBody, mPrevY, mCurrY, 0);
								System.out.println(mCurrY);
								// Crossing three quarters of the width completes the swipe; with a
								// width of 300 that is x ≥ 225.
								if (event.getX() >= couponBody.getWidth() * 3 / 4) {
									animateTranslateRight(couponBody, mCurrY, 500);
									touchedFromLeft = false;
									swipedRight = true;
									// The first-snipe dialog is shown only while this preference
									// flag is unset, and the flag is set before the dialog opens.
									if (!SharedPrefUtil.is("is_first_snipe_done")){
										SharedPrefUtil.put("is_first_snipe_done", true);
										FirstSnipeDialog dialog = new FirstSnipeDialog(mContext);
										dialog.show();
									}
									snipe(model);
								}
								// Vertical paging stays off during the drag. It also stays off
								// after a completed swipe, until the slide-out animation ends and
								// turns it back on.
								mVerticalViewPager.setSwipeable(false);
							}
							break;
						}
					}
					// Every event is consumed, so touches on the swipe area never reach the views
					// beneath it.
					return true;
				}
			});

			container.addView(v);
			views.add(v);
		}
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Also drops the card from views, so the list holds only cards still in the container.
		container.removeView((View) object);
		views.remove(object);
	}

	@Override
	public int getCount() {
		// Includes the reserved null slot, so n promos give a count of n + 1.
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	public Promo removeLastItem(){
		removeView(mVerticalViewPager, views.size() - 1);
		// If only the reserved slot is left, this removes and returns the null, leaving the list
		// empty. The pager is not notified here.
		return items.remove(items.size()-1);
	}
	
	/**
	 * Gets last Promo item
	 */
	public Promo getLastItem(){
		// Returns null when the list holds only the reserved slot.
		return items.get(items.size()-1);
	}
	
	public void add(Promo promo){
		// Appends at the end; callers must notify the adapter for the pager to show the new card.
		items.add(promo);
	}

	/**
	 * Lookups for one card's child views. Which ids are found depends on the chosen layout.
	 */
	private static class ViewHolder {
		ImageView image;
		ImageView merchantImage;
		ProgressBar progressBar;
		TextView textDiscount;
		TextView textPriceNow;
		TextView textPriceBefore;
		TextView textDetails;
		TextView textDescription;
		ImageView couponTop;
		LinearLayout couponBody;
		TextView textEndDate;
		ImageView imageViewExclusive;

	}

	private void animateRotate(View v, double fromDegrees, double toDegrees, long durationMillis) {
	    final RotateAnimation rotate = new RotateAnimation((float) fromDegrees, (float) toDegrees,
	            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	    rotate.setDuration(durationMillis);
	    rotate.setFillEnabled(true);
	    rotate.setFillAfter(true);
	    v.startAnimation(rotate);
	}

	private void animateTranslateDown(View v, float fromY, float toY, long durationMillis) {
		final TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		translateAnimation.setDuration(durationMillis);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setFillAfter(true);
		v.startAnimation(translateAnimation);
	}

	private void animateTranslateRight(View v, final float yPos, long durationMillis) {
		// Moving by 1.5 times the view's own width carries the card fully off to the right, while
		// the vertical offset stays at the drag's last value.
		final TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.5f,
				Animation.RELATIVE_TO_SELF, yPos, Animation.RELATIVE_TO_SELF, yPos);
		translateAnimation.setDuration(durationMillis);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setFillAfter(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// After the slide-out, the pager scrolls smoothly to the second-to-last page and
				// paging is re-enabled. For example, with 5 promos the count is 6, so it goes to
				// page 4.
				mVerticalViewPager.setCurrentItem(getCount()-2, true);
				mVerticalViewPager.setSwipeable(true);
			}
		});
		v.startAnimation(translateAnimation);
	}

	public View.OnTouchListener getTouchListener() {
		return touchListener;
	}

	public String getMallName(int position) {
		// Returns null for a null list, a position out of range, or the reserved null slot at
		// position 0.
		return items != null && items.size() > position && position >= 0 && getItem(position) != null ? getItem(position).getMallName(): null;
	}
	
	public void snipe(final Promo promo){
		// The snipe goes ahead only when the promo is non-null and missing from both non-null
		// lists. It is queued first, so it is tracked even before the server replies.
		if (promo == null ||
				!((MainActivity.snipedPromos != null && !MainActivity.snipedPromos.contains(promo))
				&& (MainActivity.queuedSnipedPromos != null && !MainActivity.queuedSnipedPromos.contains(promo)))
				)
			return;
		MainActivity.queuedSnipedPromos.add(promo);
		// The promo's id is recorded together with the queued promo.
		MainActivity.sSnipedPromoIds.add(promo.getId());
		
		// The request is asynchronous, so its callbacks run later. The analytics calls below run
		// right after it is sent, whatever the outcome.
		HttpUtil.addWishlist(promo.getId(), promo.getLocationId(), new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.d(TAG, "Successfully sniped promo in server.");
				MainActivity.sSnipedPromoIds.add(promo.getId());
				MainActivity.snipedPromos.add(promo);
				// A confirmed promo is taken out of the queue so it is not tracked in both lists.
				if (MainActivity.queuedSnipedPromos.contains(promo)){
					MainActivity.queuedSnipedPromos.remove(promo);
					MainActivity.sSnipedPromoIds.remove(promo.getId());
				}
				// The sniped list is kept sorted by mall name before the wallet grid is given it
				// and redrawn.
				Collections.sort(MainActivity.snipedPromos, new Promo.PromoMallNameComparator());
				WalletFragment.gridAdapter.setItems(MainActivity.snipedPromos);
				WalletFragment.gridAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.e(TAG, "Unable to snipe promo. Adding sniped promo in queue.");
				// The promo is normally still queued from before the request, so this adds it only
				// if something removed it in the meantime.
				if (!MainActivity.queuedSnipedPromos.contains(promo)){
					MainActivity.queuedSnipedPromos.add(promo);
					MainActivity.sSnipedPromoIds.add(promo.getId());
				}
				if (responseBody != null)
					Log.e(TAG, new String(responseBody));
				// While fast refresh is on, this rebuilds every card in the pager.
				notifyDataSetChanged();
			}
		});
		// Tags the snipe event with the promo's mall, title and merchant id.
		Map<String, String> param = Constants.initFlurryParams();
		param.put("mall", promo.getMallName());
		param.put("product", promo.getTitle());
		param.put("merchant_id", promo.getMerchantId());
		FlurryAgent.onEvent("MAIN_SWIPE_SNIPE", param);
		FlurryAgent.endTimedEvent("MAIN_VIEW_COUPON", param);
		FlurryAgent.logEvent("ON_SNIPE_NEXT_COUPON", true);
		
	}
	
	private void toast(String msg){
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}

	private int getCouponTopResource(String category) {
		String[] categories = getContext().getResources().getStringArray(
				R.array.categories);
		// Maps a category by its index in the categories array: 1 to 3 give red, 5 and 7 blue, 6
		// pink, 4 and 8 teal, and anything else, index 0 included, yellow. The array needs at
		// least nine entries, and category must not be null.
		return category.equals(categories[1]) || category.equals(categories[2])
				|| category.equals(categories[3]) ? R.drawable.coupon_top_red
				: category.equals(categories[5])
						|| category.equals(categories[7]) ? R.drawable.coupon_top_blue
						: category.equals(categories[6]) ? R.drawable.coupon_top_pink
								: category.equals(categories[8])
										|| category.equals(categories[4]) ? R.drawable.coupon_top_teal
										: R.drawable.coupon_top_yellow;
	}

	private int getCouponBodyResource(String category) {
		String[] categories = getContext().getResources().getStringArray(
				R.array.categories);
		// Uses the same index-to-color mapping as the top strip, so a card's body and strip agree
		// for the same category.
		return category.equals(categories[1]) || category.equals(categories[2])
				|| category.equals(categories[3]) ? R.drawable.coupon_body_red
				: category.equals(categories[5])
						|| category.equals(categories[7]) ? R.drawable.coupon_body_blue
						: category.equals(categories[6]) ? R.drawable.coupon_body_pink
								: category.equals(categories[8])
										|| category.equals(categories[4]) ? R.drawable.coupon_body_teal
										: R.drawable.coupon_body_yellow;
	}

	private int getValidUntilTextColor(String category) {
		String[] categories = getContext().getResources().getStringArray(
				R.array.categories);
		// White text for the red and blue categories (indices 1, 2, 3, 5 and 7) and dark grey for
		// all others.
		return category.equals(categories[1]) || category.equals(categories[2])
						|| category.equals(categories[3])
						|| category.equals(categories[5])
						|| category.equals(categories[7]) ? R.color.snipe_color_white
						: R.color.snipe_color_dark_grey;
	}

	public int removeView(ViewPager pager, View v) {
		return removeView(pager, views.indexOf(v));
	}

	public int removeView(ViewPager pager, int position) {
		return position;
	}

	public void setFastRefresh(boolean fastRefresh) {
		mFastRefresh = fastRefresh;
	}

	@Override
	public int getItemPosition(Object object) {
		// PagerAdapter's default reports positions as unchanged, so turning fast refresh off keeps
		// existing pages across notifyDataSetChanged.
		return mFastRefresh ? POSITION_NONE : super.getItemPosition(object);
	}
    
}
