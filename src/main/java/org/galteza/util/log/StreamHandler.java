package org.galteza.util.log;

import java.io.PrintStream;

/**
 * A <code>LogBackend</code> that prints to a stream, used when no other backend is available.
 * Levels are configured as for {@link JULHandler}, through the PropertyReader of
 * {@link BFOLogger}.
 */
class StreamHandler implements LogBackend {

    private final String name;
    private final PrintStream out;

    StreamHandler(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public String getFatalLevel() {
        return "FATAL";
    }

    public String getLevel(String mode, String subsystem) {
        String level = BFOLogger.readProperty(name + "." + mode + "." + subsystem);
        if (level == null)
            level = BFOLogger.readProperty(name + "." + mode + ".*");
        if (level == null)
            level = mode.equals("warning") ? "WARNING" : "OFF";
        if (level.equals(""))
            level = mode.equals("debug") ? "INFO" : "OFF";
        return level.toUpperCase();
    }

    public boolean isLoggable(String level) {
        return !level.equalsIgnoreCase("OFF");
    }

    public void log(String level, String msg, Throwable t) {
        if (isLoggable(level)) {
            synchronized (out) {
                out.println(level + " " + BFOLogger.getIndent() + msg.trim());
                if (t != null)
                    t.printStackTrace(out);
            }
        }
    }
}
