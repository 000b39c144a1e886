/*
 * Forwards the library's logging events to java.util.logging. create() gives each logger name its
 * own listener. When the JDK logging setup still looks like the default, it also attaches a
 * console handler that uses a pattern format. isListening and loggingEvent both turn a level and
 * category into a JDK Level through resolveLevel. loggingEvent then builds an ExtendedLogRecord
 * holding the formatted text, the thread, the XML locator position and any exception. Resolved
 * levels go into a small cache that calls from several threads share.
 */
package org.galteza.util.log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.xml.sax.Locator;
import org.xml.sax.helpers.LocatorImpl;

class JdkLoggingListener implements BFOLoggingListener {
	
    private final LogManager logManager;
    private final Logger logger;
    private final String loggerName;
    private final Map<String,Level> levelCache;
    
    private JdkLoggingListener(LogManager logManager, Logger logger, String loggerName) {
    	this.logManager = logManager;
    	this.logger = logger;
    	this.loggerName = loggerName;
        // Passing true as the third argument orders the map by access, and removeEldestEntry keeps
        // at most 30 keys, so the least recently used level is dropped first. Wrapping it in
        // synchronizedMap lets concurrent calls share it.
        this.levelCache = Collections.synchronizedMap(new LinkedHashMap<String,Level>(75, 0.75f, true) {
        	protected boolean removeEldestEntry(Map.Entry<String,Level> entry) {
        		return size() > 30;
        	}
        });
    }
    
    /**
     * True only when no config class or file system property is set, no logger with this name
     * exists yet, and the root logger has no handlers or only the stock ConsoleHandler with
     * SimpleFormatter.
     */
    public static boolean isDefaultHandler(String loggerName) {
    	if (BFOLogger.SYSTEM.getProperty("java.util.logging.config.class") == null &&
    		BFOLogger.SYSTEM.getProperty("java.util.logging.config.file") == null) {
			LogManager manager = LogManager.getLogManager();
			if (manager.getLogger(loggerName) == null) {
				Handler h[] = manager.getLogger("").getHandlers();
				if (h.length == 0 || (h.length == 1 && h[0].getClass() == ConsoleHandler.class && h[0].getFormatter().getClass() == SimpleFormatter.class)) {
					return true;
				}
    		}
    	}
    	return false;
    }

	static JdkLoggingListener create(String loggerName) {
		boolean isdefault = isDefaultHandler(loggerName);
		LogManager logManager = LogManager.getLogManager();
		Logger l = Logger.getLogger(loggerName);
		if (isdefault) {
			ConsoleHandler c = new ConsoleHandler();
			PatternFormatter p = new PatternFormatter();
			p.setFormat(null, "%p %m %x");
			c.setFormatter(p);
			l.addHandler(c);
			// Without this, the root logger's console handler would print each record a second
			// time.
			l.setUseParentHandlers(false);
		}
		return new JdkLoggingListener(logManager, l, loggerName);
	}

    /**
     * Builds the key "name.level.category", for example "app.debug.fonts" with wildcard
     * "app.debug.*". A String from BFOLogger.getProperty wins and is never cached. Otherwise the
     * lookup tries the cache, then LogManager (exact key, then wildcard), then
     * BFOLogger.readProperty (exact key, then wildcard). If all are missing, warning maps to
     * WARNING, error to SEVERE and anything else to OFF.
     */
    private Level resolveLevel(String level, String category) {
        if (level == null) {
            level = "null";
        }
        if (category == null) {
            category = "null";
        }
        StringBuilder buf = new StringBuilder(level.length()+category.length() + loggerName.length() + 2);
        buf.append(loggerName).append('.').append(level).append('.');
        int pos = buf.length();
        buf.append(category);
        String key = buf.toString();
        buf.setLength(pos);

        Object propertyValue = BFOLogger.getProperty(key);
        if (propertyValue instanceof String) {
        	try {
        		return Level.parse(((String)propertyValue).toUpperCase());
        	} catch (Exception e) {
        	}
        }
        Level l = levelCache.get(key);
        if (l == null) {
            String s = logManager.getProperty(key);
            if (s == null) {
                buf.setLength(pos);
                buf.append('*');
                String wildKey = buf.toString();
                s = logManager.getProperty(wildKey);
                if (s == null) {
                    s = BFOLogger.readProperty(key);
                    if (s == null) {
                        s = BFOLogger.readProperty(wildKey);
                        if (s == null) {
                            if (level.equals("warning")) {
                            	s = "WARNING";
                            } else if (level.equals("error")) {
                            	s = "SEVERE";
                            } else {
                                s = "OFF";
                            }
                        }
                    }
                    // Only values found through BFOLogger.readProperty or the defaults reach this
                    // test. An empty value from LogManager instead fails parsing and falls to OFF.
                    if (s.equals("")) {  // an empty value turns debug on at INFO
                        if (level.equals("debug")) {
                        	s = "INFO";
                        } else if (level.equals("error")) {
                        	s = "SEVERE";
                        } else {
                        	s = "OFF";
                        }
                    }
                }
            }
            try {
                l = Level.parse(s.toUpperCase());
            } catch (Exception e) {
                l = Level.OFF;
            }
            levelCache.put(key, l);
        }
        return l;
    }

	@Override
	public boolean isListening(BFOLoggingLevel level, String category) {
		Level l = resolveLevel(level.toString(), category);
		// A level of OFF means disabled, even if the logger would accept it.
		return l != Level.OFF && logger.isLoggable(l);
	}

	@Override
	public boolean loggingEvent(BFOLoggingLevel blevel, String category, String text, Throwable ex, Object source) {
		Level level = resolveLevel(blevel.toString(), category);
		if (level == Level.OFF || !logger.isLoggable(level))
			return false;
		// A debug event with category "fonts" and text "a\nb" becomes "(debug.fonts)
		// a\n(debug.fonts) b". Other levels become "fonts: a" and so on.
		String prefix = "";
		if (blevel == BFOLoggingLevel.DEBUG) {
			prefix = "(debug." + category + ") ";
		} else if (category != null) {
			text = text==null ? category : (category + ": " + text);
		}
		if (text == null) {
			text = prefix.trim();
		} else {
			text = prefix + text.trim().replaceAll("\n", "\n" + prefix);
		}
		ExtendedLogRecord record = new ExtendedLogRecord(level, text);
		record.setLoggerName(loggerName);
		record.setRealThread(BFOLogger.getPrimaryThread());
		String pos = null;
		Locator locator = null;
		if (source instanceof Locator) {
			locator = (Locator)source;
		} else {
			locator = BFOLogger.getLocator();
		}
		if (locator != null) {
			// Copies the locator's current values so later parser movement cannot change the
			// position in the record.
			locator = new LocatorImpl(locator);
			record.setLocator(locator);
			if (locator.getLineNumber() >= 0) {
				if (locator.getColumnNumber() >= 0)
					pos = ":" + locator.getLineNumber() + "." + locator.getColumnNumber();
				else
					pos = ":" + Integer.toString(locator.getLineNumber());
			}
			record.setSourceClassName(locator.getSystemId());
			record.setSourceMethodName(pos);
			record.setParameters(new Object[] {pos == null ? locator.getSystemId() : locator.getSystemId() + "(" + pos.substring(1) + ")"});
		}
		if (ex != null) {
			record.setThrown(ex);
		}
		logger.log(record);
		// True only for SEVERE events; events that were logged at other levels return false.
		return level == Level.SEVERE;
	}

}
