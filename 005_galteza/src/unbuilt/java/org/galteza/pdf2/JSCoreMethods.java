package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.galteza.util.DateParser;

/**
 * Core JavaScript methods, some of which API users
 * may override.
 */
public class JSCoreMethods
{
    /**
     * The console starts hidden, so all console output is dropped until consoleShow is called.
     */
    private boolean consoleVisible = false;
    private JSEngine engine;
    
    final void setEngine(JSEngine engine) {
        // The engine must be set before getImplementation is called.
        this.engine = engine;
    }

    /**
     * Get the implementation type of the JavaScript engine
     */
    public String getImplementation() {
        return engine.getImplementationType();
    }

    /**
     * Return a custom JavaScript for the given arguments. The default returns null.
     *
     * @param grantedby Who granted the permission
     * @param forkey The key
     */
    public String getCustomJavaScript(String grantedby, String forkey) {
        return null;
    }

    /**
     * Report an exception or other Throwable error that was encountered by 
     * Acrobat JavaScript. The default writes the stack trace to the
     * {@link #consolePrintln console}.
     *
     * @param t The Throwable exception or error.
     */
    public void reportThrowable(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        consolePrintln(sw.toString());
    }

    /**
     * Equivalent to AFNumber_Format(). If the value can't be parsed it is set to "".
     *
     * @param nDecs number of decimal places (0 for none).
     * @param sepStyle 0 for 1,234.56   1 for 1234.56   2 for 1.234,56   3 for 1234,56
     * @param negStyle 0 for -1234.56   1 for -1234.56 in red   2 for (1234.56)   3 for (1234.56) in red
     * @param currStyle ignored
     * @param strCurrency the currency symbol used (eg. "$")
     * @param bCurrencyPrepend true to prepend the currency symbol, false to append it
     */
    public final void AFNumber_Format(JSEvent evt, int nDecs, int sepStyle, int negStyle, int currStyle, String strCurrency, boolean bCurrencyPrepend) 
    {
        // For example, nDecs 2 with sepStyle 0 gives "#,##0.00". nDecs must be between 0 and 10,
        // or substring throws before the try block below.
        String decimals = sepStyle == 1 || sepStyle == 3 ? "#0" : "#,##0";
        decimals += nDecs == 0 ? "" : ".0000000000".substring(0,nDecs+1);
        if (strCurrency != null && strCurrency.length() != 0) {
            // The currency text becomes part of the DecimalFormat pattern, so pattern characters
            // in it keep their meaning. A "%" multiplies the value by 100.
            decimals = bCurrencyPrepend ? strCurrency+decimals : decimals+strCurrency;
        }
        // Bit 2 of negStyle selects parentheses. For example, -1234.5 with nDecs 2, sepStyle 0 and
        // negStyle 2 gives "(1,234.50)".
        String format = decimals + ((negStyle & 0x2) == 0x2 ? (";(" + decimals + ")") : (";-" + decimals));
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // The pattern always uses ',' and '.', and the symbols swap them on output. For example,
        // sepStyle 2 formats 1234.5 with nDecs 2 as "1.234,50".
        symbols.setGroupingSeparator(sepStyle == 2 || sepStyle == 3 ? '.' : ',');
        symbols.setDecimalSeparator(sepStyle == 2 || sepStyle == 3 ? ',' : '.');
        // An empty value is left as it is rather than formatted or blanked.
        if (evt.getValue().length() > 0) {
            try {
                double d = Double.parseDouble(evt.getValue());
                // -0.0 == 0.0 is true, so this replaces negative zero with positive zero and
                // avoids output like "-0.00".
                if (d == 0.0) {
                    d = 0.0;
                }
                evt.setValue(new DecimalFormat(format, symbols).format(d));
                if (negStyle == 1 || negStyle == 3) {
                    ((WidgetAnnotation)evt.getTarget()).getTextStyle().setFillColor(d >= 0 ? Color.black : Color.red);
                }
            } catch (Exception e) {
                // Any parse or format failure blanks the value.
                evt.setValue("");
            }
        }
    }

    /**
     * Format the value of the event as a percentage. Equivalent to 
     * {@link #AFNumber_Format(JSEvent,int,int,int,int,String,boolean) AFNumber_Format}(nDec, sepStyle, 0, 0, "%", false)
     *
     * @param nDecs number of decimal places (0 for none).
     * @param sepStyle 0 for 1,234.56   1 for 1234.56   2 for 1.234,56
     */
    public final void AFPercent_Format(JSEvent evt, int nDecs, int sepStyle) 
    {
        // Because of the "%" suffix, DecimalFormat multiplies by 100. For example, 0.25 with nDecs
        // 2 becomes "25.00%".
        AFNumber_Format(evt, nDecs, sepStyle, 0, 0, "%", false);
    }

    /**
     * Format the value of the event as an American zip code, phone number, or Social Security number,
     * depending on the type parameter. The types are:<ul>
     * <li><b>0</b> - U.S. 5 digit US Zip Code: eg 90210</li>
     * <li><b>1</b> - U.S. 9 digit US Zip Code: eg 90210-5319</li>
     * <li><b>2</b> - U.S. Phone Number: eg (555) 555-0123</li>
     * <li><b>3</b> - U.S. Social Security Number: eg 123-45-6789</li></ul>
     * If the value can't be parsed it is set to "".
     *
     * @param nFormat the format type
     */
    public final void AFSpecial_Format(JSEvent event, int nFormat) 
    {
        if (event.getValue().length() > 0) {
            try {
                if (nFormat == 0) {
                    event.setValue(new DecimalFormat("00000").format(Double.parseDouble(event.getValue())));
                } else if (nFormat == 1) {
                    String zip = new DecimalFormat("000000000").format(Double.parseDouble(event.getValue()));
                    event.setValue(zip.substring(0,5)+"-"+zip.substring(5));
                } else if (nFormat == 2) {
                    // "#0" drops any fraction. Ten or more digits give "(555) 555-0123", fewer
                    // give "555-0123". Fewer than 3 digits makes substring throw, which blanks the
                    // value.
                    String phone = new DecimalFormat("#0").format(Double.parseDouble(event.getValue()));
                    if (phone.length() >= 10) {
                        event.setValue("("+phone.substring(0,3)+") "+phone.substring(3,6)+"-"+phone.substring(6));
                    } else {
                        event.setValue(phone.substring(0,3)+"-"+phone.substring(3));
                    }
                } else if (nFormat == 3) {
                    String ssn = new DecimalFormat("000000000").format(Double.parseDouble(event.getValue()));
                    event.setValue(ssn.substring(0,3)+"-"+ssn.substring(3,5)+"-"+ssn.substring(5));
                }
            } catch (Exception e) {
                event.setValue("");
            }
        }     
    }

    /**
     * Format a date field using the Acrobat-style format pattern, where "m" is the month
     * and "M" the minute. If the value can't be parsed it is set to "".
     */
    public final void AFDate_FormatEx(JSEvent event, String pattern) 
    {
        // A value that can't be parsed, including an empty one, is set to "".
        Date date = AFParseDateEx(event.getValue(), pattern);
        if (date != null) {
            event.setValue(new SimpleDateFormat(toJavaDateFormat(pattern)).format(date));
        } else {
            event.setValue("");
        }
    }

    /**
     * Unlike Java's SimpleDateFormat, Acrobat uses "m" for months, "M" for minutes and "t" for
     * the am/pm marker. This method maps that into Java's scheme
     */
    final static String toJavaDateFormat(String acrobatdate) {
        // Every character is mapped, including any inside quotes. For example, "m/d/yy h:MM tt"
        // becomes "M/d/yy h:mm aa".
        StringBuffer sb = new StringBuffer(acrobatdate);
        for (int i=0;i<sb.length();i++) {
            if (sb.charAt(i) == 'm') {
                sb.setCharAt(i, 'M');
            } else if (sb.charAt(i) == 'M') {
                sb.setCharAt(i, 'm');
            } else if (sb.charAt(i) == 't') {
                sb.setCharAt(i, 'a');
            }
        }
        return sb.toString();
    }

    /**
     * Format the value of the event as a date. Equivalent to
     * {@link #AFDate_FormatEx(JSEvent,String)} with the format for each value
     * of nFormat as follows:
     *
     * <table class="api">
     * <tr><td>0</td><td>m/d</td></tr>
     * <tr><td>1</td><td>m/d/yy</td></tr>
     * <tr><td>2</td><td>mm/dd/yy</td></tr>
     * <tr><td>3</td><td>mm/yy</td></tr>
     * <tr><td>4</td><td>d-mmm</td></tr>
     * <tr><td>5</td><td>d-mmm-yy</td></tr>
     * <tr><td>6</td><td>dd-mmm-yy</td></tr>
     * <tr><td>7</td><td>yy-mm-dd</td></tr>
     * <tr><td>8</td><td>mmm-yy</td></tr>
     * <tr><td>9</td><td>mmmm-yy</td></tr>
     * <tr><td>10</td><td>mmm d, yyyy</td></tr>
     * <tr><td>11</td><td>mmmm d, yyyy</td></tr>
     * <tr><td>12</td><td>m/d/yy h:MM tt</td></tr>
     * <tr><td>13</td><td>m/d/yy HH:MM</td></tr>
     * </table>
     * Any other value sets the value to "".
     *
     * @param        nFormat as per above, the index of the date format
     */
    public final void AFDate_Format(JSEvent event, int nFormat) 
    {
        String[] formats = new String[] {
            "m/d",
            "m/d/yy",
            "mm/dd/yy",
            "mm/yy",
            "d-mmm",
            "d-mmm-yy",
            "dd-mmm-yy",
            "yy-mm-dd",
            "mmm-yy",
            "mmmm-yy",
            "mmm d, yyyy",
            "mmmm d, yyyy",
            "m/d/yy h:MM tt",
            "m/d/yy HH:MM"
        };
        // An index outside 0..13 blanks the value rather than throwing.
        if (nFormat < 0 || nFormat >= formats.length) {
            event.setValue("");
        } else {
            AFDate_FormatEx(event, formats[nFormat]);
        }
    }

    /**
     * Validate a date. If the event will commit and the value can't be parsed
     * with the pattern, beep and reject the event.
     */
    public final void AFDate_KeystrokeEx(JSEvent event, String pattern)
    {
        // Partial keystrokes are never checked. Only the committed value is parsed.
        if (event.getWillCommit()) {
            String s = AFMergeChange(event);
            Date d = AFParseDateEx(s, pattern);
            if (d == null) {
                this.appBeep();
                event.setRc(false);
            }
        }
    }

    /**
     * Return the value of the event, merged around the current selection
     * unless the event will commit
     */
    public final String AFMergeChange(JSEvent event) {
        String value = event.getValue();
        // When committing, the value is already complete. Otherwise it is the text before
        // selStart, then the change, then the text after selEnd.
        if (event.getWillCommit() || value == null) { // No new changes to merge
            return value;
        }
        int start = event.getSelStart(), end = event.getSelEnd();
        StringBuffer buf = new StringBuffer();
        // A negative selStart adds no prefix, and selEnd past the end adds no suffix.
        if (start >= 0) {
            buf.append(value.substring(0, start));
        }
        buf.append(event.getChange());
        if (end >= 0 && end <= value.length()) {
            buf.append(value.substring(end));
        }        
        return buf.toString();
    }

    /**
     * Parse a string as a date, using the given format and the locale
     * of the machine. The format is interpreted exactly as {@link #AFDate_FormatEx}
     */
    public final Date AFParseDateEx(String s, String format) 
    {
        return DateParser.parse(s, toJavaDateFormat(format));
    }

    /** Does nothing by default */
    public void notifyForRedraw(Object o) { }

    /** Convert a Paint readable by AWT to one acceptable to JavaScript */
    public final Object[] colorFromAWT(Paint color) {
        if (color instanceof Color) {
            float[] comps = ((Color)color).getColorComponents(null);
            // Zero alpha is reported as transparent whatever the colour components are.
            if (((Color)color).getAlpha() == 0) {
                return new Object[] { "T" }; // transparent
            } else if (comps.length == 1) {
                return new Object[] {"G", new Double(comps[0]) };
            } else if (comps.length == 4) {
                return new Object[]  {"CMYK", new Double(comps[0]), 
                                              new Double(comps[1]),
                                              new Double(comps[2]) ,
                                              new Double(comps[3]) };
            } else {
                return new Object[]  {"RGB", new Double(comps[0]), 
                                             new Double(comps[1]),
                                             new Double(comps[2]) };
            }
        } else { // default is black
            // A Paint that is not a Color is reported as black.
            return new Object[] {"G", new Double(0) };
        }
    }

    /** Convert a JavaScript array representing a color into an AWT Color */
    public final Color colorToAWT(Object[] color) {
        if (color == null) {
            // A null array gives black gray.
            return CalGrayColorSpace.getColor(0f);
        }
        // The first element is the colour space name and the rest must be Numbers. An empty array
        // cannot be converted.
        float comps[] = new float[color.length-1];
        for (int i=0;i<comps.length;i++) {
            comps[i] = ((Number)color[i+1]).floatValue();
        }
        if ("T".equals(color[0])) {
            return new Color(0, true);
        } else if (comps.length == 3) {
            return new Color(comps[0], comps[1], comps[2]);
        } else if (comps.length == 4) {
            return CMYKColorSpace.getColor(comps[0], comps[1], comps[2], comps[3]);
        } else {
            // Any other shape becomes gray, using the single component if there is one and black
            // otherwise.
            return CalGrayColorSpace.getColor(comps.length == 1 ? comps[0] : 0f);
        }
    }

    /** Emit a beep. The default does nothing */
    public void appBeep() { }
    
    /** Satisfy the JavaScript <tt>app.alert</tt> method */
    public int appAlert(String msg, int icon, int type, String tooltip, Object bbMsg, Object pdDisplay) {
        return 0;
    }

    /** Satisfy the JavaScript <tt>app.response</tt> method */
    public String appResponse(String message, String title, String defaultValue, boolean hidden, String label) {
        return "";
    }

    /** Returns the string "ExampleViewer" */
    public String appViewerType() {
        return "ExampleViewer";
    }

    /** Returns the string "Full" */ 
    public String appViewerVariation() {
        return "Full";
    }

    /** Returns the integer 8 */
    public int appViewerVersion() {
        return 8;
    }

    /** Returns false */
    public boolean getAppRuntimeHighlight() {
        return false;
    }

    /** Ignored */
    public void setAppRuntimeHighlight(boolean b) {
    }

    /** Ignored */
    public void setAppRuntimeHighlightColor(Color c) {
    }

    /** Returns null */
    public Color getAppRuntimeHighlightColor() {
        return null;
    }

    /** Returns true */
    public boolean getAppFocusRect() {
        return true;
    }

    /** Ignored */
    public void setAppFocusRect(boolean b) {
    }	

    /**
     * Show the console, so output is written to stderr
     */
    public void consoleShow() {
        consoleVisible = true;
    }

    /**
     * Hide the console, so no output is written
     */
    public void consoleHide() {
        consoleVisible = false;
    }

    /**
     * Print a line to stderr marking the console as cleared, if the console is visible
     */
    public void consoleClear() {
        if (consoleVisible) {
            // The clear is only marked in the output. Earlier lines on stderr are not removed.
            System.err.println("JS> -------------- Cleared "+new Date()+"----------------");
        }
    }

    /** 
     * Print each line of the string to stderr, if the console is visible
     *
     * @param s The line to print
     */
    public void consolePrintln(String s) {
        if (consoleVisible) {
            // StringTokenizer skips empty tokens, so blank lines in s are never printed.
            StringTokenizer st = new StringTokenizer(s, "\n");
            while (st.hasMoreTokens()) {
                System.err.println("JS> "+st.nextToken());
            }
        }
    }

}
