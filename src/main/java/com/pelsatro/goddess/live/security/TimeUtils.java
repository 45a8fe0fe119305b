/*
 * Provides time-of-day helpers that look only at hours and minutes: isInTimeRange checks whether
 * the current local time falls inside an HH:mm window, and formatCurrentTime renders the current
 * time as HH:mm.
 */
package com.pelsatro.goddess.live.security;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class TimeUtils {

    public static boolean isInTimeRange(String beginTime, String endTime) throws ParseException {
        boolean flag = false;
        if (beginTime == null || beginTime.equals("") || endTime == null || endTime.equals("")) {
            return false;
        } else {

            SimpleDateFormat df = new SimpleDateFormat("HH:mm");//设置日期格式
            // Formatting now and parsing it back drops the date, so current, begin and end all
            // fall on the same base day and compare as minutes of the day; a malformed begin or
            // end throws ParseException.
            Date currentTime = df.parse(df.format(new Date(System.currentTimeMillis())));
            Date dateBeginTime = df.parse(beginTime);
            Date dateEndTime = df.parse(endTime);
            long currentTimestamp = currentTime.getTime();
            long beginTimestamp = dateBeginTime.getTime();
            long endTimestamp = dateEndTime.getTime();
            // Both bounds are inclusive, and an equal begin and end match just that minute; e.g.
            // 23:00 to 01:00 at 00:30 fails this test, then the overnight branch accepts it
            // because 00:30 <= 01:00.
            if (currentTimestamp >= beginTimestamp && currentTimestamp <= endTimestamp) {
                flag = true;
            } else if (beginTimestamp > endTimestamp) {
                // an overnight window, e.g. 23:00 to 01:00
                flag = currentTimestamp >= beginTimestamp || currentTimestamp <= endTimestamp;
            }
        }
        return flag;
    }


    public static String formatCurrentTime() {
        final StringBuilder sb = new StringBuilder();
        final Formatter formatter = new Formatter(sb, Locale.getDefault());
        final Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        sb.setLength(0);
        if (hour >= 12) {
            // The hour comes from HOUR_OF_DAY, so the result is a zero-padded 24-hour time, e.g.
            // 9:05 gives "09:05" and 21:05 gives "21:05".
            return formatter.format("%02d:%02d", hour, minute).toString();
        } else {
            return formatter.format("%02d:%02d", hour, minute).toString();
        }
    }
}
