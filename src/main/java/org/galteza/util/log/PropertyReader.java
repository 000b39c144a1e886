package org.galteza.util.log;

/**
 * A source of the properties that configure logging levels.
 */
public interface PropertyReader {

    /**
     * Return the named property, or null if it's not set.
     */
    public String getProperty(String name);

}
