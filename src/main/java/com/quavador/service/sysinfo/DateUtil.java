/*
 * Formats timestamps and dates with three shared pattern formats, each using the default locale
 * and time zone.
 */
package com.quavador.service.sysinfo;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Minute precision, without seconds.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");


    /**
     * Non-positive millis, including 0, or a null format give an empty string. formatDate instead
     * gives null for null input, so the two methods signal "no value" differently.
     */
    public static String formatMillis(long millis, DateFormat format) {
        if (millis <= 0 || null == format) {
            return "";
        }

        return formatDate(new Date(millis), format);
    }

    /**
     * 格式化日期
     *
     * @param date 日期
     * @param fmt  日期格式
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date date, DateFormat fmt) {
        if (null == date || null == fmt) {
            return null;
        }
        return fmt.format(date);
    }
}
