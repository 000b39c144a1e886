package org.galteza.pdf2;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A source of named properties.
 */
public interface PropertyManager {

    /**
     * A PropertyManager that reads properties from <code>System.getProperty</code>,
     * with each key prefixed by <code>org.galteza.pdf2.</code>.
     */
    public static final PropertyManager SYSTEM = new PropertyManager() {
        public URL getURLProperty(String key) throws MalformedURLException {
            String value = getProperty(key);
            // A property that is not set gives null instead of a URL. A value that is set but not
            // a valid URL throws MalformedURLException.
            return value==null ? null : new URL(value);
        }
        public String getProperty(String key) {
            try {
                return System.getProperty("org.galteza.pdf2."+key);
            }
            catch (SecurityException e) {
                return null;
            }
        }
    };

    /**
     * Return the named property.
     */
    public String getProperty(String key);

    /**
     * Return the named property, parsed as a URL.
     */
    public URL getURLProperty(String key) throws MalformedURLException;

}
