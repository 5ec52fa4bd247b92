/*
 * Immutable promo record built from a server response and read through getters by the cards, the
 * wallet and the date helpers. Identity is the id alone, so equals, hashCode and list lookups
 * treat two parses of one promo as the same promo. Serializable lets it travel in an Intent extra
 * or a Bundle. The nested comparator sorts by the shown mall name, then by location id.
 */
package com.telrovan.snipe.object;

import com.telrovan.snipe.activity.MainActivity;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A promo card. Two promos are equal when their ids are, so the app's lists find a promo again
 * whichever response it was parsed from.
 */
public class Promo implements Serializable {

    private final String id;
    private final String title;
    private final String description;
    private final String imgUrl;
    private final String promoCode;
    private final String merchantId;
    private final String mallName;
    private final String locationId;
    private final String discount;
    private final String priceBefore;
    private final String priceNow;
    private final String merchantImgUrl;
    private final String[] categories;
    /**
     * The server's flag as an int; only 1 counts as exclusive, so 0 or any other value reads as
     * not exclusive.
     */
    private final int isExclusive;
    private final String endDate;
    private final int openingTime;
    private final int closingTime;

    public Promo(String id, String title, String description, String imgUrl, String promoCode,
                 String merchantId, String mallName, String locationId, String discount,
                 String priceBefore, String priceNow, String merchantImgUrl, String[] categories,
                 int isExclusive, String endDate, int openingTime, int closingTime) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imgUrl = imgUrl;
        this.promoCode = promoCode;
        this.merchantId = merchantId;
        this.mallName = mallName;
        this.locationId = locationId;
        this.discount = discount;
        this.priceBefore = priceBefore;
        this.priceNow = priceNow;
        this.merchantImgUrl = merchantImgUrl;
        this.categories = categories;
        this.isExclusive = isExclusive;
        this.endDate = endDate;
        this.openingTime = openingTime;
        this.closingTime = closingTime;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMallName() {
        return mallName;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getDiscount() {
        return discount;
    }

    public String getPriceBefore() {
        return priceBefore;
    }

    public String getPriceNow() {
        return priceNow;
    }

    public String getMerchantImgUrl() {
        return merchantImgUrl;
    }

    public String[] getCategories() {
        return categories;
    }

    public boolean isExclusive() {
        return isExclusive == 1;
    }

    public String getEndDate() {
        return endDate;
    }

    @Override
    public boolean equals(Object o) {
        // A null or non-Promo argument is unequal, and titles, prices and dates are never
        // compared.
        return o instanceof Promo && id.equals(((Promo) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals, so hashed sets treat two parses of one promo as one entry.
        return id.hashCode();
    }

    /**
     * Orders by the mall name the wallet shows (wallet promos carry "" and are named through the
     * locations map), then by location id, so the promos of one location end up together.
     */
    public static class PromoMallNameComparator implements Comparator<Promo> {

        @Override
        public int compare(Promo a, Promo b) {
            // Once MainActivity has filled its locations map, names come from it for every promo;
            // before that, each promo's own mall name is used.
            int byName = shownMallName(a).compareTo(shownMallName(b));
            // Location ids compare as text, so "10" sorts before "2" when the names tie.
            return byName != 0 ? byName : a.getLocationId().compareTo(b.getLocationId());
        }

        private static String shownMallName(Promo promo) {
            String name = MainActivity.locationIdToMallNameMap != null
                    ? MainActivity.locationIdToMallNameMap.get(promo.getLocationId())
                    : promo.getMallName();
            // A location missing from the map, or a null name, becomes "", which sorts ahead of
            // every named mall.
            return name != null ? name : "";
        }
    }
}
