package org.galteza.util.log;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.xml.sax.Locator;

/**
 * A <code>LogBackend</code> implementation using <code>java.util.logging</code>.
 */
public class JULHandler implements LogBackend {

    private final LogManager logManager;

    private final Logger logger;

    private final String name;

    private JULHandler(LogManager manager, Logger logger, String name) {

        this.logManager = manager;

        this.logger = logger;

        this.name = name;

    }

    /**
     * Decide if the current system has java.util.logging configured
     * by default, ie if there's a single ConsoleHandler. If it's
     * just part of the standard configuration we'll configure ourself.
     */
    public static boolean isDefaultHandler(final String loggerName) {

        // True only when three things hold: the named logger is not yet registered, and the root
        // logger has exactly one stock ConsoleHandler using a SimpleFormatter. Classes are
        // compared exactly, so a LogManager, handler or formatter subclass counts as custom
        // configuration and is left alone.
        LogManager m = LogManager.getLogManager();

        if (m.getClass() == LogManager.class) {

            if (m.getLogger(loggerName) == null) {

                Logger rootLogger = m.getLogger("");

                Handler[] handlers = rootLogger.getHandlers();

                if (handlers.length == 1 && handlers[0].getClass() == ConsoleHandler.class && handlers[0].getFormatter().getClass() == java.util.logging.SimpleFormatter.class) {

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Create a new LogBackend instance using the <code>java.util.logging</code> package.
     *
     * @throws NoClassDefFoundError if the <code>java.util.logging</code> package isn't
     *         available
     */
    public static LogBackend newHandler(String loggerName) {

        // Must run before Logger.getLogger, which registers the logger. Afterwards the check would
        // always report a configured logger.
        boolean isDefaultHandler = isDefaultHandler(loggerName);

        LogManager manager = LogManager.getLogManager();
        Logger logger = Logger.getLogger(loggerName);

        if (isDefaultHandler) {

            // Unless the logger is already configured, install a default handler
            // of our own
            ConsoleHandler handler = new ConsoleHandler();
            PatternFormatter formatter = new PatternFormatter();
            // Prints level, message and stack trace, with no date.
            formatter.setFormat(null, "%p %m %x");
            handler.setFormatter(formatter);
            logger.addHandler(handler);
            // Keeps the root ConsoleHandler from printing every record a second time.
            logger.setUseParentHandlers(false);

        }

        return new JULHandler(manager, logger, loggerName);

    }

    public String getFatalLevel() {

        return "SEVERE";

    }

    /**
     * Lookup order for name "a.b", mode "debug", subsystem "font": LogManager "a.b.debug.font",
     * then LogManager "a.b.debug.*", then the same two keys through BFOLogger's PropertyReader. If
     * unset everywhere, the result is WARNING for warnings and OFF otherwise.
     */
    public String getLevel(String mode, String subsystem) {

        String level = logManager.getProperty(name + "." + mode + "." + subsystem);

        if (level == null) {

            level = logManager.getProperty(name + "." + mode + ".*");

            if (level == null) {

                level = BFOLogger.readProperty(name + "." + mode + "." + subsystem);

                if (level == null) {

                    level = BFOLogger.readProperty(name + "." + mode + ".*");

                    if (level == null) {

                        // Default level - Always enable warnings, never enable debug

                        level = mode.equals("warning") ? "WARNING" : "OFF";

                    }

                }

                // An empty PropertyReader value, as from "-Da.b.debug.font=", enables debug at
                // INFO and disables the other modes. An empty LogManager value is returned as is
                // and parses to OFF.
                if (level.equals("")) {

                    level = mode.equals("debug") ? "INFO" : "OFF";

                }

            }

        }

        return level;
    }

    /**
     * Case is ignored. Any name or number that Level.parse rejects becomes OFF, which the callers
     * treat as disabled.
     */
    private Level parseLevel(String level) {

        Level l;

        try {

            l = Level.parse(level.toUpperCase());

        } catch (Exception e) {

            l = Level.OFF;

        }

        return l;

    }

    public boolean isLoggable(String level) {

        // Parse the level and check whether it is loggable

        Level l = parseLevel(level);

        // OFF must be excluded by hand, because Logger.isLoggable accepts OFF, the highest level,
        // unless the logger itself is set to OFF.
        return l != Level.OFF && logger.isLoggable(l);

    }

    public void log(String level, String msg, Throwable t) {

        Level l = parseLevel(level);

        if (l != Level.OFF && logger.isLoggable(l)) {

            // The trace indent is applied to every line of the message, not just the first.
            String ind = BFOLogger.getIndent();

            if (ind.length() == 0) {

                msg = msg.trim();

            } else {

                msg = ind + msg.trim().replaceAll("\n", "\n" + ind);

            }

            CallerLogRecord record = new CallerLogRecord(l, msg);
            record.setLoggerName(name);

            // The location becomes the record's only parameter. It reads "doc.xml(12:5)", or
            // "doc.xml(12)" when the column is negative, and has no parenthesis at all when the
            // line is negative. PatternFormatter shows it through %P{0}.
            final Object locator = BFOLogger.getProperty("locator");

            if (locator instanceof Locator) {

                StringBuffer buffer = new StringBuffer();

                buffer.append(((Locator) locator).getSystemId());

                if (((Locator) locator).getLineNumber() >= 0) {

                    if (((Locator) locator).getColumnNumber() >= 0) {

                        buffer.append("(" + ((Locator) locator).getLineNumber() + ":" + ((Locator) locator).getColumnNumber() + ")");

                    } else {

                        buffer.append("(" + Integer.toString(((Locator) locator).getLineNumber()) + ")");

                    }

                }

                record.setParameters(new Object[]{

                            buffer.toString()

                        });

            }

            if (t != null) {

                record.setThrown(t);

            }

            logger.log(record);

        }

    }

    /**
     * A {@link java.util.logging.LogRecord} subclass that properly determines the source
     * class information for printing.
     */
    private static class CallerLogRecord extends LogRecord {

        private static final long serialVersionUID = 3377799438813096418L;

        private transient boolean sourcePending = true;

        public CallerLogRecord(Level level, String msg) {

            super(level, msg);

        }

        public String getSourceClassName() {

            if (sourcePending) {

                resolveSource();

            }

            return super.getSourceClassName();

        }

        public String getSourceMethodName() {

            if (sourcePending) {

                resolveSource();

            }

            return super.getSourceMethodName();

        }

        /**
         * Runs once per record, since the flag is cleared first. The source is the first frame
         * outside org.galteza.util.log that follows the first java.util.logging.Logger frame. If
         * the stack of the calling getter has no Logger frame, nothing is set.
         */
        private synchronized void resolveSource() {

            sourcePending = false;

            // Skip past the frames up to and including java.util.logging.Logger

            StackTraceElement[] stackTrace = new Throwable().getStackTrace();

            int index = 0;

            while (index < stackTrace.length) {

                if (stackTrace[index].getClassName().equals("java.util.logging.Logger")) {

                    ++index;

                    break;

                }

                ++index;

            }

            // Now skip any package that starts with org.galteza.util.log.

            while (index < stackTrace.length) {

                StackTraceElement elem = stackTrace[index];

                String className = elem.getClassName();

                if (!className.startsWith("org.galteza.util.log.")) {

                    setSourceClassName(className);

                    setSourceMethodName(elem.getMethodName());

                    break;

                }

                ++index;

            }

        }

    }

}
