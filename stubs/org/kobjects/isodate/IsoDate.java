// Stand-in for kobjects' IsoDate, written for this project: only the members the app calls.
package org.kobjects.isodate;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses ISO 8601 dates and date-times as the web service sends them. */
public class IsoDate {

    public static final int DATE = 1;
    public static final int DATE_TIME = 3;

    // yyyy-MM-dd, then optionally THH:mm[:ss[.fraction]], then optionally Z, +hh, +hh:mm or +hhmm.
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})"
            + "(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
            + "(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    /**
     * Parses text; a missing offset means UTC. DATE_TIME also accepts a bare date, DATE ignores
     * any time part. Text that is not ISO 8601 throws IllegalArgumentException.
     */
    public static Date stringToDate(String text, int type) {
        Matcher m = ISO.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not an ISO 8601 date: " + text);
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(num(m.group(1)), num(m.group(2)) - 1, num(m.group(3)));
        if (type != DATE && m.group(4) != null) {
            c.set(Calendar.HOUR_OF_DAY, num(m.group(4)));
            c.set(Calendar.MINUTE, num(m.group(5)));
            c.set(Calendar.SECOND, m.group(6) == null ? 0 : num(m.group(6)));
            String fraction = m.group(7) == null ? "" : m.group(7);
            c.set(Calendar.MILLISECOND, num((fraction + "000").substring(0, 3)));
        }
        long millis = c.getTimeInMillis();
        String offset = m.group(8);
        if (type != DATE && offset != null && !offset.equals("Z")) {
            String digits = offset.substring(1).replace(":", "");
            int minutes = num(digits.substring(0, 2)) * 60
                    + (digits.length() > 2 ? num(digits.substring(2)) : 0);
            millis -= (offset.charAt(0) == '-' ? -minutes : minutes) * 60000L;
        }
        return new Date(millis);
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }
}
