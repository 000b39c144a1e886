package org.galteza.util.log;

/**
 * Receives the events of a {@link BFOLogger} through {@link CustomHandler}.
 */
public interface BFOLoggingListener {

    /**
     * Return true if events of this level and category would be logged.
     */
    public boolean isListening(BFOLoggingLevel level, String category);

    /**
     * Log an event.
     * @param source the object the event is about, such as a Locator, or null
     * @return true if the event was logged at the level that makes it fatal
     */
    public boolean loggingEvent(BFOLoggingLevel level, String category, String text, Throwable ex, Object source);

}
