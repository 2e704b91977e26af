/*
 * Formats text, dates and money for display, and checks email syntax. Depending on the method, the
 * date helpers take either epoch seconds or epoch milliseconds, and several treat 0 as no value
 * and return an empty string. Money always uses German currency formatting, whatever the device
 * locale.
 */
package com.branebex.entrix.data;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringUtils {
    public static final String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character changes, so "hello world" becomes "Hello world" and the rest
        // keeps its case.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            // The whole input must match Android's email pattern, so leading or trailing spaces
            // make the check fail.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static final String formatDateRelativeOneLine(long timeSeconds){

        if(timeSeconds == 0) return "";

        Calendar mCalendar = Calendar.getInstance();
        // The input is epoch seconds, scaled here to the milliseconds Calendar expects.
        mCalendar.setTimeInMillis(1000L * timeSeconds);

        // Now
        Calendar mCurrentCalendar = Calendar.getInstance();

        // If, same day -> show 21:26
        if (mCurrentCalendar.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)
                && mCurrentCalendar.get(Calendar.DAY_OF_YEAR) == mCalendar.get(Calendar.DAY_OF_YEAR)) {
            return "" + DateFormat.format("HH:mm", mCalendar);
        }
        // Any other day, including the same day-of-year in a different year, gets the full
        // dd-MM-yyyy HH:mm form.
        return (DateFormat.format("dd-MM-yyyy HH:mm", mCalendar)).toString();
    }

    public static final String formatDateForPerformance(long timeSeconds) {

        if(timeSeconds == 0) return "";
        // Gives the full weekday name, the day number and the short month name, in the default
        // locale's language.
        return new SimpleDateFormat("EEEE, d MMM").format(timeSeconds * 1000);
    }

    public static final String formatHourForPerformance(long timeSeconds) {
        if(timeSeconds == 0) return "";

        return new SimpleDateFormat("HH:mm").format(timeSeconds * 1000);
    }

    public static final String formatDate(long timeMilliSeconds) {

        if(timeMilliSeconds == 0) return "";

        Calendar mCalendar = Calendar.getInstance();
        // Unlike the Performance helpers, this overload takes milliseconds, not seconds.
        mCalendar.setTimeInMillis(timeMilliSeconds);

        return (DateFormat.format("dd-MM-yyyy", mCalendar)).toString();
    }


    public static final String formatDate(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy").format(date);
    }

    public static final String formatHour(long timeMilliSeconds) {

        // There is no zero guard here, so 0 formats as the epoch's hour in the local time zone
        // rather than as an empty string.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(timeMilliSeconds);

        return (DateFormat.format("HH:mm", mCalendar)).toString();
    }

    public static final String formatHour(Date date){
        if(date == null) return "";

        return new SimpleDateFormat("HH:mm").format(date);
    }

    public static final String formatDateTime(long timeMilliSeconds) {

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(timeMilliSeconds);

        return (DateFormat.format("dd-MM-yyyy HH:mm", mCalendar)).toString();
    }

    public static final String formatDateTime(Date date){
        if(date == null) return "";

        return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(date);
    }

    public static final String formatMoney(double amountValue) {
        // The German locale gives comma decimals, dot grouping and a trailing euro sign, so 1234.5
        // becomes roughly "1.234,50 €".
        return NumberFormat.getCurrencyInstance(Locale.GERMANY).format(amountValue);
    }

    public static final String formatMoneyInteger(double amountValue) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        numberFormat.setMaximumFractionDigits(0);
        // The cast truncates toward zero before formatting, so 12.99 shows as 12 €, not 13 €.
        // Values beyond the int range are clamped by the cast.
        return numberFormat.format((int)amountValue);
    }
}
