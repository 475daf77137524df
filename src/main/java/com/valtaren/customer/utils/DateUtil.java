/*
 * Day-level date checks built on commons-lang DateUtils, all measured against the current date.
 */
package com.valtaren.customer.utils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

public class DateUtil {

    public static boolean isToday(Date date) {
        return date != null && DateUtils.isSameDay(date, new Date());
    }

    /**
     * Whether today lies within [start, end], comparing whole days.
     */
    public static boolean isBetween(Date start, Date end) {
        if (start == null || end == null) {
            return false;
        }
        // Truncating all three dates to midnight means that a start at 18:00 today still counts as
        // started at 09:00 today.
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        return !today.before(DateUtils.truncate(start, Calendar.DATE))
                && !today.after(DateUtils.truncate(end, Calendar.DATE));
    }
}
