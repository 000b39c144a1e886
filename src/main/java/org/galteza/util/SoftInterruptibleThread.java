package org.galteza.util;

/**
 * A thread that reports whether it has been softly interrupted.
 */
public abstract class SoftInterruptibleThread extends Thread {

    public SoftInterruptibleThread() {
    }

    public SoftInterruptibleThread(String name) {
        super(name);
    }

    /**
     * Subclasses define this flag; nothing here sets or clears it.
     */
    public abstract boolean isSoftInterrupted();

}
