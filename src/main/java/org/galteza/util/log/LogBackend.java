package org.galteza.util.log;

/**
 * A destination for the messages of a {@link BFOLogger}. Levels are passed as the
 * backend's own level names.
 */
public interface LogBackend {

    /**
     * Return the level name configured for the mode ("debug", "warning" or "trace")
     * and subsystem.
     */
    public String getLevel(String mode, String subsystem);

    /**
     * Return true if messages at the named level are logged.
     */
    public boolean isLoggable(String level);

    /**
     * Log a message, and the Throwable if not null, at the named level.
     */
    public void log(String level, String msg, Throwable t);

    /**
     * Return the name of the level at which a warning becomes an exception.
     */
    public String getFatalLevel();

}
