package com.telrovan.snipe.util;

import com.telrovan.snipe.object.Promo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * End dates come from the server as "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtil {

    private static Date parse(String endDate) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(endDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A promo whose end date can't be read never expires.
     */
    public static boolean isExpired(Promo promo) {
        Date end = parse(promo.getEndDate());
        return end != null && end.before(new Date());
    }

    /**
     * "2026-12-31 23:59:59" becomes "Dec 31, 2026"; a date that can't be read is shown as it is.
     */
    public static String formatEndDate(String endDate) {
        Date end = parse(endDate);
        return end != null ? new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(end) : endDate;
    }
}
