/*
 * Static helpers that read calendar fields from a Date in the default time zone, parse and format
 * dates with fixed day/month/year patterns, format numbers with thousands grouping, and build
 * numbers from the current clock. No state is shared: each method makes its own Calendar or
 * SimpleDateFormat, so no call order is needed.
 */
package obronor.com.DBAsync.Base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DBAsync {

    public static Date TimeNow() {
        Calendar dmot = Calendar.getInstance();
        return dmot.getTime();
    }

    public static DayOfWeek getDayOfWeek(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers days 1 for Sunday to 7 for Saturday, so shifting Sunday by day - 1 maps
        // them, e.g. 2 gives Sunday plus 1, which is Monday.
        return DayOfWeek.SUNDAY.plus(day - 1);
    }

    public static int getDayOfDate(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        return calendar.get(Calendar.DATE);
    }

    public static int getMonthOfDate(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January to 12 for December.
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static int getYearOfDate(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        return calendar.get(Calendar.YEAR);
    }

    public static int getHourOfDate(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        // Calendar.HOUR_OF_DAY is the 24-hour field, 0 to 23.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinuteOfDate(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        return calendar.get(Calendar.MINUTE);
    }

    public static Date getDateTimeFromStringHHmmDDMMYYYY(String sDate) {
        try {
            // The pattern is picked by length alone: 16 characters fits hours and minutes before
            // the date, 19 adds seconds, and any other length is tried as a bare date. A null
            // string throws NullPointerException here, before the try can catch anything.
            if ((sDate.length() == 16)) {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.ENGLISH);
                return formatter.parse(sDate);
            } else {
                if ((sDate.length() == 19)) {
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy", Locale.ENGLISH);
                    return formatter.parse(sDate);
                } else {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    return formatter.parse(sDate);
                }
            }
        } catch (ParseException e) {
            // A string that does not parse gives the current time, so callers cannot tell bad
            // input from the present moment.
            return Calendar.getInstance().getTime();
        }
    }

    public static String numberFormat(double value) {
        // A whole number is its own rounded value, e.g. 1234.0 gives "1,234", while 1234.5 gives
        // "1,234.50". The grouping and decimal marks follow the default locale.
        if (Math.round(value) == value)
            //không có thập phân
            return String.format("%,.0f", value);
        else {
            //có số thập phân
            return String.format("%,.2f", value);
        }
    }

    public static String numberFormat(double value, int decimal_place) {
        if (decimal_place >= 0)
            return String.format("%,." + decimal_place + "f", value);
        else {
            // negative places round to tens, hundreds, ...
            double n = Math.pow(10, -decimal_place);
            // For example, -2 gives n = 100, and 12345 / 100 = 123.45 rounds to 123, then times
            // 100 gives "12,300".
            return String.format("%,.0f", (double) Math.round(value / n) * n);
        }
    }

    public static Date dateFromString(String sDate, String s) {
        try {
            // This uses the caller's pattern with the default locale, unlike the fixed English
            // locale above; a failed parse again falls back to the current time.
            SimpleDateFormat formatter = new SimpleDateFormat(s);
            return formatter.parse(sDate);
        } catch (ParseException e) {
            return Calendar.getInstance().getTime();
        }
    }

    public static String toDisplayDateTime(Date date) {
        // Same pattern as the 16-character branch of getDateTimeFromStringHHmmDDMMYYYY, so a
        // four-digit-year result can be parsed back there.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd/MM/yyyy");
        return formatter.format(date);
    }

    public static String getDateTimeFromStringToDayHHmmDDMMYYYY() {
        Calendar currentDate = Calendar.getInstance(); //Get the current date
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd/MM/yyyy"); //format it as per your requirement
        return formatter.format(currentDate.getTime());
    }

    public static String getTimeNow() {
        Calendar currentDate = Calendar.getInstance(); //Get the current date
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm"); //format it as per your requirement
        return formatter.format(currentDate.getTime());
    }

    public static String getDateDDMMYYYY(Date time) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return formatter.format(time);
    }

    public static Date getDateTimeNow() {
        Calendar currentDate = Calendar.getInstance(); //Get the current date
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return currentDate.getTime();
    }

    public static String genaralNo() {
        Calendar currentDate = Calendar.getInstance(); //Get the current date
        // Digits are two-digit year, day, month, hour, minute and second, so two calls within the
        // same second give the same string.
        SimpleDateFormat formatter = new SimpleDateFormat("yyddMMHHmmss"); //format it as per your requirement
        return formatter.format(currentDate.getTime());
    }

    /**
     * Digits are month, day, hour, minute and second, so the largest value is 1231235959, which
     * fits in an int; a leading zero is lost, e.g. "0503120759" becomes 503120759.
     */
    public static int InitID() {
        Calendar currentDate = Calendar.getInstance(); //Get the current date
        SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss"); //format it as per your requirement
        return Integer.parseInt(formatter.format(currentDate.getTime()));
    }

}
