package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.ViewerFeature;

/**
 * A feature which indicates that the viewer should have a menu bar.
 */
public final class Menus extends ViewerFeature {

    private static Menus instance;

    /**
     * Gets an instance of this feature
     *
     * @return an instance of this feature
     */
    public static ViewerFeature getInstance() {
        if (instance == null) {
            instance = new Menus();
        }
        return instance;
    }

    private Menus() {
        super("Menus");
    }
}
