/*
 * Formats a date as two-digit year, month, day, a dash, then 24-hour hours, minutes and seconds.
 */
package com.quavador.aios.storage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public final class DateUtil {

    /**
     * 获得格式化日期字符串
     *
     * @return String
     */
    public static String formatDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
        return dateFormat.format(date);

    }

}
