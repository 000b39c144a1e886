package org.galteza.util;

/**
 * Implemented by streams that can tell when the data they read is damaged,
 * for example truncated or corrupt, where reading carries on as best it can
 * instead of throwing an exception.
 */
public interface DamageSensing {

    /**
     * Return true if damage has been detected in the data read so far.
     */
    public boolean isDamaged();
}
