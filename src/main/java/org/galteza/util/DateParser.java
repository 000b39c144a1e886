package org.galteza.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * PDF files (and just about anything else) have a
 * number of different syntaxes for dates, but all of them are
 * pretty close to ISO. This class simply has a bunch of SimpleDateFormat
 * patterns it goes through to work it out.
 */
public class DateParser
{
    private DateParser() { }

    /** See {@link #parse(String, String, TimeZone)} **/
    public static Date parse(String s) {
        return parse(s, null, null);
    }

    /** See {@link #parse(String, String, TimeZone)} **/
    public static Date parse(String s, String pref) {
        return parse(s, pref, null);
    }

    /** See {@link #parse(String, String, TimeZone)} **/
    public static Date parse(String s, TimeZone defaultTimeZone) {
        return parse(s, null, defaultTimeZone);
    }

    /**
     * Parse the date in a wide range of different formats. Non-alphanumerics
     * are ignored (so "2000-12-30" is identical to "2000_12_30"). A trailing "Z"
     * is taken as UTC.
     *
     * @param s The date to parse
     * @param pref A preferred format, in SimpleDateFormat style
     * @param defaultTimeZone the default time zone, if one is not specified
     * in the timestamp (using +nnnn or -nnnn syntax). If neither defaultTimeZone
     * nor +nnnn syntax is used, the system default timezone is assumed
     */
    public static Date parse(String s, String pref, TimeZone defaultTimeZone)
    {
        // s must not be null. An empty or unrecognised string falls through every pattern and null
        // is returned.
        TimeZone tz = defaultTimeZone;
        if (s.endsWith("Z")) {
            tz = new SimpleTimeZone(0, "UTC");
            s = s.substring(0, s.length() - 1);
        } else if (s.length() > 9 && "+-".indexOf(s.charAt(s.length() - 5)) >= 0 && s.charAt(s.length() - 6) == ' ') {
            try {
                int i = Integer.parseInt(s.substring(s.length() - 4));
                i = (i % 100) + (i / 100) * 60;
                if (s.charAt(s.length() - 5) == '-') {
                    i = -i;
                }
                tz = new SimpleTimeZone(i * 60000, s.substring(s.length() - 5));
                // The space before the sign is left behind; the cleanup below turns it into a
                // trailing space.
                s = s.substring(0, s.length() - 5);
            } catch (Exception e) { }
        }
        // Every run of non-alphanumerics becomes one space, which is why all the patterns use
        // spaces as separators.
        s = s.replaceAll("[^A-Za-z0-9]+", " "); // Clean up string
        pref = pref == null ? null : pref.replaceAll("[^A-Za-z0-9]+", " ");
        // Parsing does not need to consume the whole string, so longer patterns must come before
        // their shorter prefixes. Otherwise "yyyy MM dd" would match a full timestamp and drop the
        // time. Null entries are skipped.
        String presets[] = {
            pref, // First try the specified one
            "yyyy MM dd'T'HH mm ss", // Then some ISO ones
            "yyyy MM dd'T'HH mm",
            "yyyy MM dd HH mm ss",
            "yyyy MM dd HH mm",
            "yyyyMMdd'T'HHmmss", // Then some compressed ISO ones
            "yyyyMMdd'T'HHmm",
            "yyyyMMdd HHmmss",
            "yyyyMMdd HHmm",
            DateFormat.getDateTimeInstance() instanceof SimpleDateFormat // Then try the default model used
                ? ((SimpleDateFormat)DateFormat.getDateTimeInstance()).toPattern().replaceAll("[^A-Za-z0-9]+", " ")
                : null,
            "E d MMM yyyy HH mm ss", // Then a bunch of variations
            "E MMM dd HH mm ss yyyy",
            "dd MMM yyyy HH mm ss",
            "dd MMM yyyy HH mm",
            "HH mm MMM dd",
            "yyyy MM dd",
            "dd MMM yyyy",
            "MMM dd yyyy",
            "yyyy MM dd",
            DateFormat.getDateInstance() instanceof SimpleDateFormat // Then try the default model used
                ? ((SimpleDateFormat)DateFormat.getDateInstance()).toPattern().replaceAll("[^A-Za-z0-9]+", " ")
                : null,
            "dd MMM yy",
            "MMM dd yy",
            Locale.getDefault().equals(Locale.US) ? "MM dd yyyy" : "dd MM yyyy",
            Locale.getDefault().equals(Locale.US) ? "MM dd yy" : "dd MM yy",
        };
        Date d = null;
        for (int i = 0; d == null && i < presets.length; i++) {
            pref = presets[i];
            if (pref != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(pref);
                // Non-lenient, so out-of-range fields such as month 13 fail and the next pattern
                // is tried.
                sdf.setLenient(false);
                if (tz != null) {
                    sdf.setTimeZone(tz);
                }
                d = sdf.parse(s, new ParsePosition(0));
                // -59011000000000 ms is about 1870 years before 1970, or roughly the year 100.
                if (d != null && d.getTime() < -59011000000000L) {
                    // If it parses to a date before about the year 100, forget it,
                    // but only if the format has a four-digit year in it
                    if (pref.indexOf("yyyy") >= 0) {
                        d = null;
                    }
                }
            }
        }
        // pref now holds the pattern that matched, because the loop reassigns it.
        if (d != null && pref.indexOf('y') < 0) {
            // If we got something and it doesn't mention a year, we'll guess this year
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            d = calendar.getTime();
        }
        return d;
    }
}
