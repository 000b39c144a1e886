package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.ViewerFeature;

/**
 * A singular shared instance that represents the presence of the toolbars in the viewer.
 */
public final class Toolbars extends ViewerFeature {

    private static Toolbars instance;

    /**
     * Gets an instance of this feature
     *
     * @return an instance of this feature
     */
    public static ViewerFeature getInstance() {
        // Created lazily. Every call after the first returns the same shared instance.
        if (instance == null) {
            instance = new Toolbars();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the instance.
     */
    private Toolbars() {
        super("Toolbars");
    }
}
