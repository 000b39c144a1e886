package org.galteza.util.log;

/**
 * The level of an event passed to a {@link BFOLoggingListener}. Its name, as returned by
 * toString, is the middle part of the property keys that configure it, eg "name.debug.font".
 */
public final class BFOLoggingLevel {

    public static final BFOLoggingLevel TRACE = new BFOLoggingLevel("trace");
    public static final BFOLoggingLevel DEBUG = new BFOLoggingLevel("debug");
    public static final BFOLoggingLevel WARNING = new BFOLoggingLevel("warning");
    public static final BFOLoggingLevel ERROR = new BFOLoggingLevel("error");

    private final String name;

    private BFOLoggingLevel(String name) {
        this.name = name;
    }

    /**
     * Return the level with the specified name, or null if there is none.
     */
    public static BFOLoggingLevel forName(String name) {
        return "trace".equals(name) ? TRACE : "debug".equals(name) ? DEBUG : "warning".equals(name) ? WARNING : "error".equals(name) ? ERROR : null;
    }

    public String toString() {
        return name;
    }
}
