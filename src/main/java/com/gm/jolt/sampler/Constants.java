/*
 * Renders a Date as year-month-day, 24-hour time, then milliseconds after a space, building a new
 * formatter on every call.
 */
package com.gm.jolt.sampler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Constants {

    /**
     * 装换成默认时间。2018-10-14 11:10:00 123
     *
     * @param date
     * @return
     */
    public static String dateFormat(Date date) {
        DateFormat sft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        return sft.format(date);
    }
}
