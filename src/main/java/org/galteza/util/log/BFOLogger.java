/*
 * Routes each log call to a LogBackend chosen per logger name: CustomHandler is tried first, then
 * JULHandler, then a StreamHandler on System.err, and the result is cached behind a soft
 * reference. Instance methods fetch their backend on first use and keep it, while the static
 * variants look it up on every call. Each call asks the backend for a level under the mode
 * "debug", "trace" or "warning" and the subsystem, then logs if that level is enabled. Two pieces
 * of per-thread state are inherited by child threads: the indentation that enter and exit
 * maintain, and a property map such as the SAX locator, which backends read when formatting.
 * Errors are always rethrown after logging, and so are warnings whose level equals the fatal
 * level.
 */
package org.galteza.util.log;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.xml.sax.Locator;

/**
 * Provides subsystem-focused logging for other code to use.
 *
 * A custom handler is tried first, then <code>java.util.logging</code>.
 * If neither is available, a simple System.err-based logger will be
 * configured.
 *
 * <p>For performance reasons, you should wrap any calls to this class
 * in a <pre>if (debug.isDebug(...))</pre> block
 *
 */
public final class BFOLogger {

    /**
     * The {@link PropertyReader} implementation that reads
     * properties from System.properties.
     */

    public static final PropertyReader SYSTEM = new PropertyReader() {

        public String getProperty(String p) {

            // System.getProperty may throw, for example a SecurityException, and any such failure
            // is reported as null so callers treat the property as unset.
            try {

                return System.getProperty(p);

            } catch (Throwable e) {

                return null;

            }

        }

    };

    /**
     * readProperty consults this source; it starts as SYSTEM and setPropertyReader replaces it for
     * every logger.
     */
    private static PropertyReader propertyReader = SYSTEM;

    /**
     * Maps each logger name to a SoftReference of its backend and is guarded by getHandler's class
     * lock; once the collector clears a reference, the next lookup builds a fresh backend.
     */
    private static HashMap handlerCache = new HashMap();

    private final String loggerName;

    /**
     * Filled on first use by whichever logging method runs first.
     */
    private LogBackend handler;

    public BFOLogger(String loggerName) {

        this.loggerName = loggerName;

    }

    /**
     * Returns a new instance on every call; instances with the same name still share one backend
     * through handlerCache.
     */
    public static BFOLogger getLogger(String loggerName) {

        return new BFOLogger(loggerName);

    }

    /**
     * The thread a worker thread is doing its work for, set by the worker while it runs.
     */
    private static final ThreadLocal primaryThread = new ThreadLocal();

    /**
     * Uses a plain ThreadLocal, so the value applies only to the calling thread and is not passed
     * to threads it starts.
     */
    public static void setPrimaryThread(Thread thread) {

        primaryThread.set(thread);

    }

    /**
     * Return the thread set by setPrimaryThread, or the current thread if none is set.
     */
    public static Thread getPrimaryThread() {

        Thread t = (Thread) primaryThread.get();

        return t == null ? Thread.currentThread() : t;

    }

    /**
     * Catching Throwable lets a backend whose classes cannot load, such as a NoClassDefFoundError
     * from JULHandler, fall through to the next choice.
     */
    private static synchronized LogBackend getHandler(String loggerName) {

        SoftReference ref = (SoftReference) handlerCache.get(loggerName);

        LogBackend handler = ref == null ? null : (LogBackend) ref.get();

        if (handler == null) {

            // Try to create an instance of CustomHandler

            try {

                handler = CustomHandler.newHandler(loggerName);

            } catch (Throwable e) {

                // Ignore

            }

            // Try to create an instance of JULHandler

            if (handler == null) {

                try {

                    handler = JULHandler.newHandler(loggerName);

                } catch (Throwable t) {

                    // Ignore

                }

            }

            // Fallback, create an instance of StreamHandler

            if (handler == null) {

                // Last resort when both earlier attempts returned null or threw, so this method
                // never returns null.
                handler = new StreamHandler(loggerName, System.err);

            }

            // Runs only when a backend was just built, so a live cached entry is not replaced.
            handlerCache.put(loggerName, new SoftReference(handler));

        }

        return handler;

    }

    /**
     * Holds one space per logged enter that has not been closed by an exit; a child thread starts
     * with its parent's indent at the moment the child is created.
     */
    private static final InheritableThreadLocal indent = new InheritableThreadLocal() {

        protected Object initialValue() {

            return "";

        }

    };

    private static void setIndent(String ind) {

        indent.set(ind);

    }

    static String getIndent() {

        return (String) indent.get();

    }

    public static synchronized void setPropertyReader(PropertyReader reader) {

        BFOLogger.propertyReader = reader;

    }

    static String readProperty(String name) {

        return propertyReader.getProperty(name);

    }

    public void setLocator(Locator locator) {

        setProperty("locator", locator);

    }

    public static Locator getLocator() {

        return (Locator) getProperty("locator");

    }

    /**
     * Because this is inheritable, a child thread receives the same HashMap reference as its
     * parent, which is why every access below locks on the map.
     */
    private static final InheritableThreadLocal properties = new InheritableThreadLocal() {

        protected Object initialValue() {

            return null;

        }

    };

    public static void setProperty(Object key, Object value) {

        HashMap map = (HashMap) properties.get();

        // The map is created lazily on the first write from a thread that has none.
        if (map == null)

            properties.set(map = new HashMap());

        synchronized (map) {

            map.put(key, value);

        }

    }

    public static Object getProperty(Object key) {

        HashMap map = (HashMap) properties.get();

        if (map == null)

            return null;

        synchronized (map) {

            return map.get(key);

        }

    }

    public static void clearProperties() {

        // Drops the map only for the current thread; child threads that were handed the map keep
        // using it.
        properties.set(null);

    }

    /**
     * Errors and RuntimeExceptions are thrown unchanged, and checked exceptions are wrapped. For
     * example, an IOException with the message "bad" becomes RuntimeException("bad", ioe), and a
     * null Throwable becomes RuntimeException(message).
     */
    private static void rethrow(String message, Throwable t) {

        if (t == null) {

            throw new RuntimeException(message);

        } else if (t instanceof Error) {

            throw (Error) t;

        } else if (t instanceof RuntimeException) {

            throw (RuntimeException) t;

        } else {

            RuntimeException e;

            try {

                e = message == null ? new RuntimeException(t) : new RuntimeException(message, t);

            } catch (Throwable e2) {

                // If building the wrapper with a cause fails, the cause's text is folded into the
                // message instead, giving "bad: java.io.IOException".
                e = new RuntimeException((message == null ? "" : (message + ": ")) + t.toString());

            }

            throw e;

        }

    }

    public boolean isDebug(String subsystem) {

        if (handler == null) {

            handler = getHandler(loggerName);

        }

        return isDebugEnabled(handler, subsystem);

    }

    public void enter(String subsystem, String message) {

        if (handler == null) {

            handler = getHandler(loggerName);

        }

        traceEnter(handler, subsystem, message);

    }

    public void exit(String subsystem, String message) {

        if (handler == null) {

            handler = getHandler(loggerName);

        }

        traceExit(handler, subsystem, message);

    }

    public void debug(String subsystem, String message) {

        if (handler == null) {

            handler = getHandler(loggerName);

        }

        logDebug(handler, subsystem, message, null);

    }

    public void debug(String subsystem, String message, Throwable t) {

        if (handler == null) {

            handler = getHandler(loggerName);

        }

        logDebug(handler, subsystem, message, t);

    }

    public void warning(String subsystem, String message) {

        if (handler == null) {

            handler = getHandler(loggerName);

        }

        logWarning(handler, subsystem, message, null);

    }

    public void warning(String subsystem, String message, Throwable t) {

        if (handler == null) {

            handler = getHandler(loggerName);

        }

        logWarning(handler, subsystem, message, t);

    }

    public void error(String message) {

        if (handler == null) {

            handler = getHandler(loggerName);

        }

        logError(handler, message, (Throwable) null);

    }

    public void error(String message, Throwable t) {

        if (handler == null) {

            handler = getHandler(loggerName);

        }

        logError(handler, message, t);

    }

    /**
     * Static variants look the backend up through the synchronized cache on every call instead of
     * holding it.
     */
    public static boolean isDebug(String loggerName, String subsystem) {

        LogBackend handler = getHandler(loggerName);
        return isDebugEnabled(handler, subsystem);
    }

    public static void enter(String loggerName, String subsystem, String message) {

        LogBackend handler = getHandler(loggerName);
        traceEnter(handler, subsystem, message);
    }

    public static void exit(String loggerName, String subsystem, String message) {

        LogBackend handler = getHandler(loggerName);
        traceExit(handler, subsystem, message);
    }

    public static void debug(String loggerName, String subsystem, String message) {

        LogBackend handler = getHandler(loggerName);
        logDebug(handler, subsystem, message, null);
    }

    public static void debug(String loggerName, String subsystem, String message, Throwable t) {

        LogBackend handler = getHandler(loggerName);
        logDebug(handler, subsystem, message, t);
    }

    public static void warning(String loggerName, String subsystem, String message) {

        LogBackend handler = getHandler(loggerName);
        logWarning(handler, subsystem, message, null);
    }

    public static void warning(String loggerName, String subsystem, String message, Throwable t) {

        LogBackend handler = getHandler(loggerName);
        logWarning(handler, subsystem, message, t);
    }

    public static void error(String loggerName, String message) {

        LogBackend handler = getHandler(loggerName);
        logError(handler, message, (Throwable) null);
    }

    public static void error(String loggerName, String message, Throwable t) {

        LogBackend handler = getHandler(loggerName);
        logError(handler, message, t);
    }

    private static boolean isDebugEnabled(final LogBackend handler, String subsystem) {

        String level = handler.getLevel("debug", subsystem);

        return handler.isLoggable(level);

    }

    private static void traceEnter(final LogBackend handler, String subsystem, String message) {

        String level = handler.getLevel("trace", subsystem);

        if (handler.isLoggable(level)) {

            // The indent grows only when the entry line was actually logged, so enter and exit
            // stay balanced only while the trace level for that subsystem is unchanged.
            handler.log(level, "-> " + message, null);

            setIndent(getIndent() + " ");

        }

    }

    private static void traceExit(final LogBackend handler, String subsystem, String message) {

        String level = handler.getLevel("trace", subsystem);

        if (handler.isLoggable(level)) {

            // The indent is shortened before logging so that the "<-" line lines up with its
            // matching "->" line; the length check stops an unmatched exit from failing on an
            // empty indent.
            if (getIndent().length() > 0) {

                setIndent(getIndent().substring(1));

            }

            handler.log(level, "<- " + message, null);

        }

    }

    private static void logDebug(final LogBackend handler, String subsystem, String message, Throwable t) {

        String level = handler.getLevel("debug", subsystem);

        if (handler.isLoggable(level)) {

            String msg = null != message ? message.trim() : "";

            String prefix = "(debug." + subsystem + ") ";

            // Each line of a multi-line message carries the prefix: "a\nb" for the subsystem "xml"
            // is logged as "(debug.xml) a\n(debug.xml) b".
            handler.log(level, prefix + msg.replaceAll("\n", "\n" + prefix), t);

        }

    }

    private static void logWarning(final LogBackend handler, String subsystem, String message, Throwable t) {

        String level = handler.getLevel("warning", subsystem);

        if (handler.isLoggable(level)) {

            handler.log(level, subsystem + ": " + message, t);

        }

        // If the level is equal to the Fatal level, rethrow

        if (level.equals(handler.getFatalLevel())) {

            // The throw depends only on the configured level, not on whether the message was
            // loggable, so a warning set to the fatal level aborts the caller even when nothing is
            // printed.
            rethrow(message, t);

        }

    }

    private static void logError(final LogBackend handler, String message, Throwable t) {

        // Logs at the fatal level and then always throws, so error never returns normally.
        handler.log(handler.getFatalLevel(), message, t);

        rethrow(message, t);

    }

}
