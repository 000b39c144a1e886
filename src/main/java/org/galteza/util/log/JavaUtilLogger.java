/*
 * Bridges BFOLoggingListener events into java.util.logging, with one instance per log name made
 * through create. create wraps a named Logger. When the JVM still has its stock root console
 * setup, create gives that Logger its own console output with a PatternFormatter. Each event's
 * level comes from properties keyed by the log name, event and debug tag. That level both gates
 * the event and sets the level of the record passed to the Logger.
 */
package org.galteza.util.log;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.xml.sax.Locator;

class JavaUtilLogger implements BFOLoggingListener {

    private final LogManager m;
    private final Logger l;
    /**
     * Used as the prefix of every level property key and as the logger name on each record.
     */
    private final String name;

    private JavaUtilLogger(LogManager m, Logger l, String name) {
        this.m = m;
        this.l = l;
        this.name = name;
    }

    /**
     * True only for the unmodified LogManager class, a name not yet registered, and a root with
     * exactly one ConsoleHandler using SimpleFormatter.
     */
    public static boolean isDefaultHandler(String logName) {
        LogManager m = LogManager.getLogManager();
        if (m.getClass() == LogManager.class && m.getLogger(logName) == null) {
            Handler[] h = m.getLogger("").getHandlers(); // Check the root's logger
            if (h.length == 1 && h[0].getClass() == ConsoleHandler.class && h[0].getFormatter().getClass() == SimpleFormatter.class) {
                return true;
            }
        }
        return false;
    }

    static JavaUtilLogger create(String logName) {
        
        // This only works if we have the unmodified LogManager
        boolean isDefault = isDefaultHandler(logName);
        LogManager m = LogManager.getLogManager();
        // Must run after isDefaultHandler, because getLogger registers the name and would make
        // that check fail.
        Logger l = Logger.getLogger(logName);
        if (isDefault) {
            ConsoleHandler h = new ConsoleHandler();
            PatternFormatter f = new PatternFormatter();
            f.setFormat(null, "%p %m %x");
            h.setFormatter(f);
            l.addHandler(h);
            // Stops records also reaching the root console handler, which would print each message
            // twice.
            l.setUseParentHandlers(false);
        }
        return new JavaUtilLogger(m, l, logName);
    }

    /**
     * Lookup order is LogManager "name.event.debug", then "name.event.*", then the same two keys
     * through BFOLogger.readProperty. With none set, "warning" events map to WARNING and all
     * others to OFF.
     */
    private Level getLevel(String event, String debug) {
        String level = m.getProperty(name + "." + event + "." + debug);
        if (level == null) {
            level = m.getProperty(name + "." + event + ".*");
            if (level == null) {
                level = BFOLogger.readProperty(name + "." + event + "." + debug);
                if (level == null) {
                    level = BFOLogger.readProperty(name + "." + event + ".*");
                    if (level == null) {
                        level = (event.equals("warning") ? "WARNING" : "OFF");
                    }
                }
                // An empty value from readProperty turns debug events on at INFO and switches any
                // other event off.
                if (level.equals("")) {
                    level = (event.equals("debug") ? "INFO" : "OFF");
                }
            }
        }
        // Names are upper-cased, so "fine" parses as FINE; anything Level.parse rejects means OFF.
        try {
            return Level.parse(level.toUpperCase());
        } catch (Exception e) {
            return Level.OFF;
        }
    }

    @Override
    public boolean isListening(BFOLoggingLevel l, String debug) {
        Level level = getLevel(l.toString(), debug);
        // OFF counts as not listening even when the Logger itself would accept it.
        return level != Level.OFF && this.l.isLoggable(level);
    }
    
    @Override
    public boolean loggingEvent(BFOLoggingLevel l, String debug, String msg, Throwable lastThrown, Object lastResourceLocator) {
        Level level = getLevel(l.toString(), debug);
        if (level != Level.OFF && this.l.isLoggable(level)) {
            String prefix = "";
            // With DEBUG, tag "parse" and msg "a\nb", the text becomes "(debug.parse)
            // a\n(debug.parse) b"; with another level, tag "x" and msg "m", it becomes "x: m".
            if (l == org.galteza.util.log.BFOLoggingLevel.DEBUG) {
                prefix = "(debug." + debug + ") ";
            } else if (debug != null) {
                msg = (msg == null ? debug : debug + ": " + msg);
            }
            msg = (msg == null ? prefix.trim() : prefix + msg.trim().replaceAll("\n","\n" + prefix));
            ExtendedLogRecord event = new ExtendedLogRecord(level, msg);
            event.setLoggerName(name);
            event.setRealThread(BFOLogger.getPrimaryThread());
            Object locator = BFOLogger.getProperty("locator");
            // A SAX Locator becomes the single record parameter, for example "doc.xml(12:5)", or
            // "doc.xml(12)" when the column is negative.
            if (locator instanceof Locator) {
                Locator loc = (Locator)locator;
                StringBuffer s = new StringBuffer();
                s.append(loc.getSystemId());
                if (loc.getLineNumber() >= 0) {
                    if (loc.getColumnNumber() >= 0) {
                        s.append("("+loc.getLineNumber() + ":" + loc.getColumnNumber()+")");
                    } else {
                        s.append("("+Integer.toString(loc.getLineNumber())+")");
                    }
                }
                event.setParameters(new Object[] {s.toString()});
            }
            if (lastThrown != null) {
                event.setThrown(lastThrown);
            }
            this.l.log(event);
            // Only events logged at SEVERE report true to the caller.
            return (level == Level.SEVERE);
        } else {
            return false;
        }
    }
}
