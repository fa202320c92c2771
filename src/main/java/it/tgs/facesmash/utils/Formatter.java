package it.tgs.facesmash.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Locale;

/**
 * Texts of times and totals for the timeline.
 */
public class Formatter {

    /**
     * @return how long ago the time was, e.g. "5 minutes ago"
     */
    public static String getTimeAgo(Context context, long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * @return the total as is below a thousand, else in K or M with one decimal, e.g. 1.5K
     */
    public static String getTotalsInK(long total) {
        if (total < 1000) return String.valueOf(total);
        if (total < 1000000) return format(total / 1000d, "K");
        return format(total / 1000000d, "M");
    }

    private static String format(double value, String unit) {
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        if (text.endsWith(".0")) text = text.substring(0, text.length() - 2);
        return text + unit;
    }
}
