package org.galteza.util.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.xml.sax.Locator;

/**
 * A LogRecord that also carries the thread the work was done for, when it's logged from a
 * worker thread, and the position in an XML document being read.
 */
public class ExtendedLogRecord extends LogRecord {

    private static final long serialVersionUID = 1L;

    private transient Thread realThread;
    private transient Locator locator;

    public ExtendedLogRecord(Level level, String msg) {
        super(level, msg);
    }

    public void setRealThread(Thread thread) {
        this.realThread = thread;
    }

    /**
     * Return the thread the work was done for, or null if not known.
     */
    public Thread getRealThread() {
        return realThread;
    }

    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    public Locator getLocator() {
        return locator;
    }
}
