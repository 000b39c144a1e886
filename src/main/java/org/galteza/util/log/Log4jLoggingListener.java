/*
 * Sends the library's logging events to Log4j 2. Each event uses a logger named
 * prefix.level.category, so Log4j's own configuration decides which levels and categories are
 * enabled. newListener keeps one instance per name in a static map and holds the map's lock while
 * doing so. When a locator is available, the event goes out as a StringMapMessage with the text,
 * the XML system id and the line.
 */
package org.galteza.util.log;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.StringMapMessage;
import org.xml.sax.Locator;

class Log4jLoggingListener implements BFOLoggingListener {
	
	private final String prefix;
	private final static Map<String,Log4jLoggingListener> loggers = new HashMap<String,Log4jLoggingListener>();
	
	public static BFOLoggingListener newListener(String logger) {
		synchronized(loggers) {
			LogManager.getLogger(logger);
			Level.ERROR.toString();
			// Repeated calls with the same name return the same listener.
			Log4jLoggingListener bfologger = loggers.get(logger);
			if (bfologger == null)
				loggers.put(logger, bfologger = new Log4jLoggingListener(logger));
			return bfologger;
		}
	}

	private Log4jLoggingListener(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * DEBUG, WARNING and ERROR map directly. Every other level becomes TRACE.
	 */
	private static Level toLog4jLevel(BFOLoggingLevel level) {
		if (level == BFOLoggingLevel.DEBUG) {
			return Level.DEBUG;
		} else if (level == BFOLoggingLevel.WARNING) {
			return Level.WARN;
		} else if (level == BFOLoggingLevel.ERROR) {
			return Level.ERROR;
		} else {
			return Level.TRACE;
		}
	}

	@Override
	public boolean isListening(BFOLoggingLevel level, String category) {
		Level l = toLog4jLevel(level);
		return LogManager.getLogger(prefix + "." + level + "." + category).isEnabled(l);
	}

	@Override
	public boolean loggingEvent(BFOLoggingLevel level, String category, String text, Throwable ex, Object source) {
		Level l = toLog4jLevel(level);
		Logger logger = LogManager.getLogger(prefix + "." + level + "." + category);
		if (l == Level.OFF || !logger.isEnabled(l))
			return false;
		Map map = null;
		Locator locator = BFOLogger.getLocator();
		if (locator != null) {
			if (map == null)
				map = new HashMap();
			String ln;
			if (locator.getLineNumber()>0) {
				ln = locator.getLineNumber() + ((locator.getColumnNumber()>0) ? (":" + locator.getColumnNumber()) : "");
			} else {
				ln = null;
			}
			map.put("message", text);
			map.put("xmlSystemId", locator.getSystemId());
			if (ln != null)
				map.put("xmlLine", ln);
		}
		if (map == null)
			logger.log(l, text, ex);
		else
			logger.log(l, new StringMapMessage(map), ex);
		// Always false, whatever level was logged.
		return false;
	}
}
