package it.tgs.facesmash.utils;

import java.text.DateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * @return the date in the device's medium format
     */
    public static String formatForView(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }
}
