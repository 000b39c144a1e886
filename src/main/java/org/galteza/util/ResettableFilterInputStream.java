package org.galteza.util;

import java.io.InputStream;

/**
 * A filtering InputStream that can be pointed at a new source and read again
 * from the start, so one decoder instance can serve several strips or tiles.
 */
public interface ResettableFilterInputStream {

    /**
     * Discard any state and read from <code>in</code> from now on.
     */
    public void reset(InputStream in);
}
