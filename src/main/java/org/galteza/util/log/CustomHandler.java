package org.galteza.util.log;

/**
 * A <code>LogBackend</code> passing messages to a {@link BFOLoggingListener}. The listener is
 * chosen by the property "<i>loggerName</i>.listener": "log4j" sends messages to Log4j,
 * "jdk" to <code>java.util.logging</code> through {@link JdkLoggingListener}.
 */
class CustomHandler implements LogBackend {

    private final BFOLoggingListener listener;

    private CustomHandler(BFOLoggingListener listener) {
        this.listener = listener;
    }

    /**
     * Return a handler for the listener named by the property, or null if the property isn't set.
     * @throws NoClassDefFoundError if the library of the listener isn't available
     */
    static LogBackend newHandler(String loggerName) {
        String type = BFOLogger.readProperty(loggerName + ".listener");
        if ("log4j".equalsIgnoreCase(type)) {
            return new CustomHandler(Log4jLoggingListener.newListener(loggerName));
        } else if ("jdk".equalsIgnoreCase(type)) {
            return new CustomHandler(JdkLoggingListener.create(loggerName));
        }
        return null;
    }

    // The level passed around is "mode:subsystem", or just "error" for the fatal level
    public String getLevel(String mode, String subsystem) {
        return mode + ":" + subsystem;
    }

    public String getFatalLevel() {
        return "error";
    }

    public boolean isLoggable(String level) {
        int i = level.indexOf(':');
        BFOLoggingLevel l = BFOLoggingLevel.forName(i < 0 ? level : level.substring(0, i));
        return l != null && listener.isListening(l, i < 0 ? null : level.substring(i + 1));
    }

    public void log(String level, String msg, Throwable t) {
        int i = level.indexOf(':');
        BFOLoggingLevel l = BFOLoggingLevel.forName(i < 0 ? level : level.substring(0, i));
        String category = i < 0 ? null : level.substring(i + 1);
        if (l == null)
            return;
        // The listener adds its own prefix, so the one BFOLogger added is taken off
        if (l == BFOLoggingLevel.DEBUG) {
            msg = msg.replace("(debug." + category + ") ", "");
        } else if (category != null && msg.startsWith(category + ": ")) {
            msg = msg.substring(category.length() + 2);
        }
        listener.loggingEvent(l, category, msg, t, null);
    }
}
