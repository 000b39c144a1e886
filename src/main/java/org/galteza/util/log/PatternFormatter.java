package org.galteza.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * A <code>Formatter</code> implementation allowing a Format String to be specified.
 * <p>
 * The default format is read from the <code>LogManager</code> property
 * <code>org.galteza.util.log.PatternFormatter.format</code>, and a format for a
 * specific level from <code>org.galteza.util.log.PatternFormatter.LEVEL.format</code>.
 *<p>
 * The following conversions are supported :
 * <ul>
 * <li>%C{n} - Class - includes last n components if specified
 * <li>%c{n} - Logger name - includes last n components if specified
 * <li>%d{f} - Date - with optional date format f (default is "dd-MMM-yyyy HH:mm:ss"
 * <li>%m - Message
 * <li>%M - Method name
 * <li>%p - Level
 * <li>%P{n} - Parameter - notice that only one parameter can be specified at a time
 * <li>%x{notrace} - Stack trace - including the suppresing the trace if "notrace" is specified
 * <li>%i - Sequence number
 * <li>%n - Insert newline
 * <li>%t - Thread ID
 * <li>%% - The % character
 * </ul>
 * 
 */
public class PatternFormatter extends Formatter {

    /**
     * Only these standard names get per-level format properties. Records at any other level use
     * the default format.
     */
    private static final String[] levelNames = {

            "FINEST",

            "FINER",

            "FINE",

            "CONFIG",

            "INFO",

            "WARNING",

            "SEVERE"

    };

    private String defaultFormat = "%d %p: %m %x";

    private Map levelFormats;

    private Map dateFormats;

    public PatternFormatter() {

        LogManager m = LogManager.getLogManager();

        defaultFormat = "%d %p: %m %x";
        // Maps a pattern to a ThreadLocal of SimpleDateFormat, since one SimpleDateFormat must not
        // be shared between threads.
        dateFormats = Collections.synchronizedMap(new HashMap());

        // Property names use the runtime class name, so a subclass reads its own keys, such as
        // "...PatternFormatter.WARNING.format". Blank values are ignored.
        String format = m.getProperty(getClass().getName() + ".format");

        if (format != null && format.trim().length() > 0) {

            setFormat(null, format);

        }

        for (int index = 0; index < levelNames.length; ++index) {

            String levelFormat = m.getProperty(getClass().getName() + "." + levelNames[index] + ".format");

            if (null != levelFormat && levelFormat.trim().length() > 0) {

                setFormat(levelNames[index], levelFormat);

            }

        }

    }

    /**
     * Create a new <code>PatternFormatter</code> instance with
     * the specified default Format.
     */
    public PatternFormatter(String format) {

        this();

        setFormat(null, format);

    }

    /**
     * A null level sets the default format. Any other key must match Level.getName exactly, such
     * as "WARNING".
     */
    public synchronized void setFormat(String level, String format) {

        if (level == null) {

            defaultFormat = format;

        } else {

            if (levelFormats == null) {

                levelFormats = new HashMap();

            }

            levelFormats.put(level, format);

        }

    }

    public String format(LogRecord r) {

        StringWriter msg = new StringWriter();

        PrintWriter w = new PrintWriter(msg);

        StringBuffer buf = new StringBuffer();

        String format = null;

        synchronized (this) {

            if (levelFormats != null) {

                format = (String) levelFormats.get(r.getLevel().getName());

            }

        }

        if (format == null) {

            format = defaultFormat;

        }

        int i = 0;

        while (i < format.length()) {

            char c = format.charAt(i++);

            // Handle character escapes

            if (c == '\\' && i < format.length()) {

                c = format.charAt(i++);

                switch (c) {

                    case 'n': {

                        w.write('\n');

                        break;

                    }

                    case 't': {

                        w.write('\t');

                        break;

                    }

                    case '\\': {

                        w.write('\\');

                        break;

                    }

                    case 'r': {

                        w.write('\r');

                        break;

                    }

                            } // switch

                continue;

            }

            // A lone '%' at the end of the format is written as is.
            if (c != '%' || i >= format.length()) {

                w.write(c);

                continue;

            }

            // Extra processing

            String parameter = null;

            c = format.charAt(i++);

            // Characters such as "-10" or ".3" between '%' and the conversion letter are consumed
            // here.
            while ((c == '-' || c == '.' || Character.isDigit(c)) && i < format.length()) {

                buf.append(c);

                c = format.charAt(i++);

            }

            if (i < format.length() && format.charAt(i) == '{') {

                // The closing brace is searched for from the second character after the opening one

                int j = i + 2;

                while (j < format.length() && format.charAt(j) != '}') {

                    ++j;

                }

                // Without a closing brace no parameter is taken, and the brace text is printed
                // literally. Because the scan starts at i + 2, "{}" never yields an empty
                // parameter; the scan runs on to a later '}'.
                if (j != format.length()) {

                    parameter = format.substring(i + 1, j);

                    i = j + 1;

                }

            }

            // Unknown conversion letters produce no output.
            switch (c) {

                case 'm': {

                    String message = formatMessage(r);

                    w.print(message);

                    break;

                }

                case 'i': {

                    w.print(r.getSequenceNumber());

                    break;

                }

                case 'c': {

                    String loggerName = r.getLoggerName();

                    // Keeps the last n dot-separated parts, so "org.galteza.util.log" with {2}
                    // prints "util.log". A count of at least the number of parts, {0}, or a
                    // non-number prints the full name.
                    if (loggerName != null && parameter != null) {

                        try {

                            // Scan the loggerName back a few times to remove the start of it

                            int count = Integer.parseInt(parameter);

                            int idx = loggerName.length();

                            for (int j = 0; j < count && idx >= 0; ++j) {

                                idx = loggerName.lastIndexOf(".", idx - 1);

                            }

                            if (idx != -1) {

                                loggerName = loggerName.substring(idx + 1);

                            }

                        } catch (Exception e) {

                            // Exception, ignore

                        }

                    }

                    w.print(loggerName);

                    break;

                }

                case 'n': {

                    w.print("\n");

                    break;

                }

                case 'd': {

                    // We cache dateformats for some performance
                    if (parameter == null) {

                        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException
                        // out of format.
                        parameter = "dd-MMM-yyyy HH:mm:ss";

                    }

                    ThreadLocal fmt = (ThreadLocal) dateFormats.get(parameter);

                    if (fmt == null) {

                        final String dateFormatPattern = parameter;

                        fmt = new ThreadLocal() {

                            protected synchronized Object initialValue() {

                                return new SimpleDateFormat(dateFormatPattern);

                            }

                        };

                        dateFormats.put(parameter, fmt);

                    }

                    w.print(((DateFormat) fmt.get()).format(new Date(r.getMillis())));

                    break;

                }

                case 'p': {

                    w.print(r.getLevel().getName());

                    break;

                }

                case 't': {

                    w.print(r.getThreadID());

                    break;

                }

                case 'C': {

                    String className = r.getSourceClassName();

                    if (className != null) {

                        // Same trimming as %c. Nothing is printed when the source class is
                        // unknown.
                        if (parameter != null) {

                            try {

                                // Scan the classname back a few times to remove the start of it

                                int count = Integer.parseInt(parameter);

                                int idx = className.length();

                                for (int j = 0; j < count && idx >= 0; ++j) {

                                    idx = className.lastIndexOf(".", idx - 1);

                                }

                                if (idx != -1) {

                                    className = className.substring(idx + 1);

                                }

                            } catch (Exception e) {

                                // Exception, ignore

                            }

                        }

                        w.print(className);

                    }

                    break;

                }

                case 'M': {

                    if (r.getSourceMethodName() != null) {

                        w.print(r.getSourceMethodName());

                    }

                    break;

                }

                case 'x': {

                    if (r.getThrown() != null) {

                        // "notrace" prints only the throwable's toString. With no throwable,
                        // nothing is printed.
                        if ("notrace".equals(parameter)) {

                            // Exclude stack trace

                            w.print(r.getThrown());

                        } else {

                            r.getThrown().printStackTrace(w);

                        }

                    }

                    break;

                }

                case 'P': {

                    Object[] params = r.getParameters();

                    try {

                        // {n} prints parameter n only if it exists, and a non-numeric n prints
                        // nothing. Without {n} the whole array prints as a list, or "null" when
                        // there are no parameters.
                        if (parameter != null) {

                            int p = Integer.parseInt(parameter);

                            if (params != null && params.length > p) {

                                w.print(params[p]);

                            }

                        } else if (params == null) {

                            w.print((String) null);

                        } else {

                            w.print(Arrays.asList(params));

                        }

                    } catch (Exception e) {

                        // Invalid parameter, ignore

                    }

                    break;

                }

                case '%': {

                    w.print("%");

                    break;

                }

                default:

                    break;

            }

            buf.setLength(0);

        }

        // Trimming drops leading and trailing whitespace, including a trailing %n, so each record
        // ends in exactly one newline.
        return msg.toString().trim() + "\n";

    }

}
