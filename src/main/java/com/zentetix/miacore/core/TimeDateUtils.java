/*
 * Static helpers that convert between date strings, Calendar values and milliseconds. Most take or
 * produce "yyyy-MM-dd" strings, use the default time zone, and turn parse failures into null, ""
 * or 0 after printing the stack trace. Formatters without an explicit locale use the default
 * locale; splitDate instead takes its locale from LocaleUtils. The string constants are the keys
 * of the maps built by splitDate and splitDateTime, and the timeFactor and operator values that
 * getTimeRange accepts.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.text.format.DateUtils;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public final class TimeDateUtils {

    /**
     * MONTH, DAY_OF_MONTH and TIME are map keys; DAYS, HOURS, ADD and SUBTRACT are compared
     * case-insensitively in getTimeRange.
     */
    public static final String MONTH = "month";
    public static final String DAY_OF_MONTH = "dayOfMonth";
    public static final String TIME = "time";
    public static final String DAY = "day";
    public static final String DAYS = "days";
    public static final String ADD = "add";
    public static final String SUBTRACT = "subtract";
    public static final String HOURS ="hours";


    /**
     * Parses a "yyyy-MM-dd" date, formats it at midnight with Android's abbreviated date-and-time
     * style, and classifies the space-separated tokens by shape. A 3-character token, or a
     * 4-character token with "." or ",", is taken as the month. Any other token containing a digit
     * is taken as the day, with commas removed. Later matches overwrite earlier ones until both
     * keys are set. Returns null for a null date or any failure.
     */
    public static HashMap<String,String> splitDate(Context context,String date) throws ParseException {
        if (date != null) {
            HashMap<String,String> dateMap = null;
            try {
                long dateL = new SimpleDateFormat("yyyy-MM-dd",LocaleUtils.getInstance().getLocale(context)).parse(date).getTime();
                String datef = DateUtils.formatDateTime(context.getApplicationContext(), dateL, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                String[] dateFields =  datef.split(" ");
                dateMap = new HashMap<>();

                for (int i = 0; i < dateFields.length; i++) {
                    // The length tests run before the digit test, so any 3-character token, digits
                    // included, is stored as the month.
                    if (dateFields[i].length() == 3 || (dateFields[i].length() == 4 && dateFields[i].contains(".")))
                        dateMap.put(MONTH,Utils.capitalizeFirstLetter(dateFields[i].trim()));
                    else if (dateFields[i].length() == 4 && dateFields[i].contains(","))
                        dateMap.put(MONTH,Utils.capitalizeFirstLetter(dateFields[i].replace(",","").trim()));
                    else if (containsNumber(dateFields[i]))
                        dateMap.put(DAY_OF_MONTH,Utils.capitalizeFirstLetter(dateFields[i].replace(",","").trim()));

                    if(dateMap.containsKey(MONTH) && dateMap.containsKey(DAY_OF_MONTH))
                        break;
                }
            }
            catch (Exception e){
                e.printStackTrace();
                return null;
            }
            return dateMap;
        }
        return null;
    }

    /**
     * Character.isDigit also accepts non-ASCII digits; an empty string gives false.
     */
    public static boolean containsNumber(String text){
        char[] dateChar = text.toCharArray();
        for (char ch : dateChar){
            if (Character.isDigit(ch))
                return true;
        }
        return false;
    }

    /**
     * Expects a date and a time separated by a single space; the time part is stored under TIME
     * exactly as given. Returns null when the time is missing or the date does not parse.
     */
    public static HashMap<String,String> splitDateTime(Context context,String dateTime){
        if (dateTime != null){
            HashMap<String,String> dateTimeMap = null;
            try {
                // The string is split on single spaces and parts after the second are ignored; a
                // double space makes the time an empty string.
                String[] splitedDate = dateTime.split(" ");
                dateTimeMap = splitDate(context,splitedDate[0]);
                dateTimeMap.put(TIME,splitedDate[1]);
            }
            catch (Exception e){
                e.printStackTrace();
                return null;
            }
            return dateTimeMap;
        }
        return null;
    }

    /**
     * Today's date in the default time zone as "yyyy-MM-dd".
     */
    public static String getDateToday(){
        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        return dateTimeFormat.format(c.getTime());
    }

    /**
     * The content of date is not parsed; it only has to be non-empty. The result is today shifted
     * by time days (negative values go back), for example 7 gives the date one week ahead. An
     * empty date or a time of 0 gives null.
     */
    public static String hideSpecificTimeWindow(String date,int time){
        String hideDate = null;
        if (Utils.isNotEmpty(date) && time != 0){
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DAY_OF_YEAR, time);
                hideDate = dateFormat.format(cal.getTime());
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return hideDate;
    }

    /**
     * An empty value is treated as "0", so the inner check always passes. For DAYS the given date
     * is shifted; an operator other than add or subtract reformats it unchanged, and a parse or
     * number error gives "". HOURS ignores date and shifts the current time instead. Any other
     * timeFactor gives "".
     */
    public static String getTimeRange(String date,String value,String timeFactor,String operator){
        String hideDate = "";
        if (Utils.isEmpty(value)) value = "0";
        if (Utils.isNotEmpty(value)) {
            if (timeFactor.equalsIgnoreCase(DAYS)) {
                try {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar cal = Calendar.getInstance();
                    Date date_obj = dateFormat.parse(date);
                    cal.setTime(date_obj);
                    if (operator.equalsIgnoreCase(ADD))
                        cal.add(Calendar.DAY_OF_YEAR, Integer.valueOf(value));

                    if (operator.equalsIgnoreCase(SUBTRACT)) {
                        cal.add(Calendar.DAY_OF_YEAR, -(Integer.valueOf(value)));
                    }
                    // Calendar.add rolls larger fields, so adding 3 days to the 30th of a 31-day
                    // month yields the 2nd of the next month.
                    hideDate = dateFormat.format(cal.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            else if(timeFactor.equalsIgnoreCase(HOURS)){
                // "hh" is the 12-hour clock with no AM/PM marker, so 15:30 is shown as "03:30"; a
                // non-numeric value here throws NumberFormatException to the caller.
                DateFormat dateFormat = new SimpleDateFormat("hh:mm");
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                if (operator.equalsIgnoreCase(ADD))
                    cal.add(Calendar.HOUR_OF_DAY, Integer.valueOf(value));

                if (operator.equalsIgnoreCase(SUBTRACT))
                    cal.add(Calendar.HOUR_OF_DAY, -(Integer.valueOf(value)));

                hideDate = dateFormat.format(cal.getTime());

            }
        }
        return hideDate;
    }

    /**
     * Reorders "MM-dd-yyyy" into "yyyy-MM-dd" and returns "" on failure. Parsing is lenient, so a
     * month of 13 rolls into January of the following year.
     */
    public static String dateFormatterOut(String date){
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
        Date date_obj = null;
        String output = "";
        try {
            date_obj = dateFormat.parse(date);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");

             output = dateFormat.format(date_obj);
            return output;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return output;
    }


    /**
     * Converts "yyyy-MM-dd" to "dd MMM yyyy" in the default locale (day 05 of March prints as "05
     * Mar ..." in English) and returns "" when parsing fails.
     */
    public static String formatDateWithLocale2(String outdate, Context context){
        String formattedDate = "";
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat d_out = new SimpleDateFormat("dd MMM yyyy");
        try {
            Date bd = d.parse(outdate);
            formattedDate = d_out.format(bd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * The input must include an "hh:mm:ss" time to parse, but only the date part appears in the
     * "dd MMM yyyy" output.
     */
    public static String formatFullDateWithLocale(String outdate,Context context){
        String formattedDate = "";
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SimpleDateFormat d_out = new SimpleDateFormat("dd MMM yyyy");
        try {
            Date bd = d.parse(outdate);
            formattedDate = d_out.format(bd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Same conversion as formatDateWithLocale2.
     */
    public static String formatDate(String outdate){
        String formattedDate = "";
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat d_out = new SimpleDateFormat("dd MMM yyyy");
        try {
            Date bd = d.parse(outdate);
            formattedDate = d_out.format(bd);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Prints day, full month name and 24-hour time, with no year.
     */
    public static String formatWithLocale2(Date outdate){
        SimpleDateFormat d = new SimpleDateFormat("dd MMMM HH:mm:ss");
        return d.format(outdate);
    }

    public static String formatWithLocale2(String outdate){
        SimpleDateFormat d = new SimpleDateFormat("dd MMMM HH:mm:ss");
        return d.format(outdate);
    }

    public static String getDate(long milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy HH:mm");

        // Create a calendar object that will convert the date and time value in
        // milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        // "MMMM" prints the full month name; five letters would give the narrow one-letter form on
        // Android.
        return formatter.format(calendar.getTime());
    }

    /**
     * Uses the default time zone. The lenient Calendar normalizes out-of-range values, so day 32
     * of month 0 becomes the 1st of February.
     */
    public static long dateToMilliSeconds(int day, int month, int year, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // month is zero-based, with Calendar.JANUARY equal to 0; seconds and milliseconds are 0.
        cal.set(year, month, day, hour, minute,0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Builds epoch milliseconds from a "yyyy-MM-dd" date and an "HH:mm" time. The hour and the
     * minute are parsed separately, and each one that fails stays 0: "9" gives 09:00 and "ab:30"
     * gives 00:30. A date that does not parse gives 0.
     */
    public static long prepareDateToCalendar(String date, String startTime){
        Logger.onChannel(Channel.DEBUG,"# PREPARING DATE FOR CALENDAR : {date="+date+", hour="+startTime+"}");
        Date d;
        long milliseconds = 0;
        SimpleDateFormat dmyformat = new SimpleDateFormat("yyyy-MM-dd");
        // ":" splits into an empty array, so without this default it would fall back to midnight.
        if (startTime == null || startTime.equals("") || startTime.equals(":"))
            startTime = "10:00";
        int hour = 0;
        int minute = 0;
        int counted  = StringUtils.countMatches(startTime,":");
        String[] hour_minute = startTime.split(":");
        try{
            hour = Integer.parseInt(hour_minute[0]);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try{
            minute = Integer.parseInt(hour_minute[1]);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        try {
            d = dmyformat.parse(date);
            // Date.getYear counts years from 1900, while getMonth is zero-based like Calendar, so
            // only the year needs adjusting.
            milliseconds = dateToMilliSeconds(d.getDate(), d.getMonth(), d.getYear() + 1900, hour, minute);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return milliseconds;
    }

    /**
     * Checks whether the current time of day lies strictly between two "HH:mm" times.
     */
    public static boolean isInsideThisTimeWindow(String before, String after){

        Calendar time = Calendar.getInstance();
        // Hour and minute are not zero-padded (for example "9:5"), which getMillis accepts because
        // it parses each part as an integer.
        String now_time = time.get(Calendar.HOUR_OF_DAY)+":"+time.get(Calendar.MINUTE);

        long now = getMillis(now_time);
        long real_before = getMillis(before);
        long real_after = getMillis(after);
        // Both bounds are exclusive, and a window that crosses midnight (before later than after)
        // never matches. Any time that getMillis cannot read counts as 0.
        if (now > real_before && now < real_after)
            return true;
        else
            return false;
    }

    /**
     * Converts "H:mm" to milliseconds since midnight: "08:30" gives (8*60 + 30) * 60 * 1000 =
     * 30,600,000. The largest valid time, 23:59, fits easily in an int. Empty or colon-less input
     * gives 0, and only NumberFormatException is caught.
     */
    private static long getMillis(String time){
        if (!StringUtils.isEmpty(time) && time.contains(":")) {
            try {
                String[] hours_minutes = time.split(":");
                int hours = Integer.valueOf(hours_minutes[0]);
                int minutes = Integer.valueOf(hours_minutes[1]);
                return (hours * 60 + minutes) * 60 * 1000;
            }
            catch (NumberFormatException e){
                e.printStackTrace();
            }

        }
        return 0;
    }
}
