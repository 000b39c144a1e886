package org.galteza.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Slightly more robust than the <code>java.text.SimpleDateFormat</code> impl
 * for parsing dates in its <code>parse()</code> method.
 */
public class DateParser 
{
    /** 
     * Parse the date in data according to the format specified in fmt.
     * Semantics will be exactly the same as <code>java.text.SimpleDateFormat</code>
     * but in general any non-alphanumeric data is treated as a single separator,
     * which could be a space, or could be a combination of letters, numbers and symbols.
     */
    public static Date parse(String data, String fmt) {
        // Every run of non-alphanumeric characters in both the format and the data becomes one
        // space. So "dd/MM-yyyy" and "12 . 05/2020" are matched as "dd MM yyyy" against "12 05
        // 2020".
        String altered = fmt.replaceAll("[^A-Za-z0-9]+"," ");
        data = data.replaceAll("[^A-Za-z0-9]+"," ");
        SimpleDateFormat format = new SimpleDateFormat(altered);
        ParsePosition pos = new ParsePosition(0);
        Date date=null;
        date = format.parse(data, pos);
        // On failure, a fixed list of fallback patterns is tried. The list depends on whether the
        // format mentions minutes ("m"), months ("M"), or both or neither.
        if (date==null) {
            boolean hasmins = altered.indexOf("m")>=0;
            boolean hasmonth = altered.indexOf("M")>=0;
            String[] alternates;
            if (hasmins && !hasmonth) {
                alternates = new String[] { "HH mm", "hh mmaa", "hh mm aa", "HHmm\\h" };
            } else if (hasmonth && !hasmins) {
                alternates = new String[] { "dd MMM yyyy", "MMM dd yyyy", "MMM dd yy", "yyyy MM dd", "dd MMM", "yyyyMMdd" };
            } else {
                alternates = new String[] { "yyyyMMdd'T'HHmm", "yyyyMMdd HHmm", "HH mm MMM dd", "dd MMM yyyy HHmm" };
            }
            // Stops at the first fallback that parses.
            for (int i=0; date==null && i<alternates.length; i++) {
                format = new SimpleDateFormat(alternates[i]);
                date = format.parse(data, pos);
                // The tried pattern replaces altered, so the year check below tests the pattern
                // that actually matched.
                altered=alternates[i];
            }
        }
        // No year in the format: use the current year
        if (date!=null && altered.indexOf("y")<0) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            date = c.getTime();
        } 
        return date;
    }
}
