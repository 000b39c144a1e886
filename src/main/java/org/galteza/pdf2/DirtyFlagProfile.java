/*
 * An OutputProfile whose set ignores the feature and only sets dirty[0], an array passed in, so
 * whoever holds it sees the change.
 */
package org.galteza.pdf2;

class DirtyFlagProfile extends OutputProfile {
    final XMLProfileSupport owner;
    final boolean[] dirty;
    DirtyFlagProfile(final XMLProfileSupport owner, String name, Feature[] availableFeatures, Feature[] enabledFeatures, boolean[] dirty) {
        super(name, availableFeatures, enabledFeatures);
        this.owner = owner;
        this.dirty = dirty;
    }
    public void set(Feature feature) {
        dirty[0] = true;
    }
}
