package org.galteza.util.log;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LoggingTest {

    // Warnings of the library reach java.util.logging; debug output is off unless its property is set
    @Test
    void warningsReachJavaUtilLogging() {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Handler h = new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        };
        BFOLogger logger = new BFOLogger("test.galteza.log");
        logger.isDebug("x");        // creates the java.util.logging logger
        Logger.getLogger("test.galteza.log").addHandler(h);
        logger.warning("TS1", "something odd");
        assertEquals(1, records.size());
        assertEquals("TS1: something odd", records.get(0).getMessage());
        assertFalse(logger.isDebug("Fonts"));
        logger.debug("Fonts", "not shown");
        assertEquals(1, records.size());
    }

    // The property "<name>.listener" chooses the listener; "jdk" sends events through JdkLoggingListener
    @Test
    void listenerChosenByProperty() {
        System.setProperty("test.galteza.jdk.listener", "jdk");
        final List<LogRecord> records = new ArrayList<LogRecord>();
        BFOLogger logger = new BFOLogger("test.galteza.jdk");
        logger.isDebug("x");
        Logger.getLogger("test.galteza.jdk").addHandler(new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        });
        logger.warning("TS2", "via listener");
        assertEquals(1, records.size());
        assertTrue(records.get(0) instanceof ExtendedLogRecord);
        assertEquals("TS2: via listener", records.get(0).getMessage());
    }

    // An escape as the last two characters of a format is still turned into its character
    @Test
    void formatEndingInEscapeWritesIt() {
        assertEquals("hi\n", new PatternFormatter("%m\\n").format(new LogRecord(java.util.logging.Level.INFO, "hi")));
    }
}
