// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.util.sys;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
    public static boolean isSameDay(Date a, Date b) {
        Calendar x = Calendar.getInstance();
        Calendar y = Calendar.getInstance();
        x.setTime(a);
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Localized: the time today, "yesterday" (with the time unless abbreviate), the date this
     * year, else the date with the year.
     */
    public static String getTimeShowString(Context context, long millis, boolean abbreviate) {
        Date d = new Date(millis);
        Date now = new Date();
        int time = abbreviate ? 0 : DateUtils.FORMAT_SHOW_TIME;
        if (isSameDay(d, now)) return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME);
        if (isSameDay(d, new Date(now.getTime() - DateUtils.DAY_IN_MILLIS))) {
            String day = DateUtils.getRelativeTimeSpanString(millis, now.getTime(), DateUtils.DAY_IN_MILLIS).toString();
            return abbreviate ? day : day + " " + DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME);
        }
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.setTime(d);
        int flags = DateUtils.FORMAT_SHOW_DATE | time | (c.get(Calendar.YEAR) == year ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR);
        return DateUtils.formatDateTime(context, millis, flags);
    }
}
