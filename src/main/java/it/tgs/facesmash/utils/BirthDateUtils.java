package it.tgs.facesmash.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Birth dates travel to the server as yyyy-MM-dd.
 */
public class BirthDateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd";

    public static String formatForServer(long time) {
        return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(new Date(time));
    }

    public static String formatForView(long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(time));
    }

    /**
     * @param serverDate a date as formatForServer gives it
     * @return year, zero-based month and day, as DatePickerDialog takes them
     */
    public static int[] formatToDatePicker(String serverDate) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(serverDate));
        } catch (ParseException e) {
            throw new IllegalArgumentException(serverDate, e);
        }
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)};
    }

    /**
     * @param monthOfYear zero-based, as DatePickerDialog gives it
     * @return the date in the server's format
     */
    public static String parseFromDatePicker(int year, int monthOfYear, int dayOfMonth) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
    }
}
