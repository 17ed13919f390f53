package com.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ConvertDate {

    /** The service's form of a date: yyyy-MM-dd. */
    public static String getDateToYMD(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** The screen's form of a date: dd-MM-yyyy. */
    public static String getDateToDMY(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(date);
    }

    /** Reads d-M-yyyy, padded or not (as a date picker's day-month-year joins them); null if unreadable. */
    public static Date getDateFromDMY(String text) {
        try {
            return new SimpleDateFormat("d-M-yyyy", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A service date (yyyy-MM-dd, possibly followed by a time) shown as dd-MM-yyyy; "" and "null" give "". */
    public static String yyTOdd2(String text) {
        if (text == null || text.equals("") || text.equals("null")) {
            return "";
        }
        try {
            return getDateToDMY(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text));
        } catch (ParseException e) {
            return text;
        }
    }

    /** This moment a week ago. */
    public static Date lastWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        return calendar.getTime();
    }

    /** The current date and time as a file name: yyyyMMdd_HHmmss. */
    public static String getCurrendDateTimeName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
