package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.ViewerFeature;

/**
 * A feature which indicates that several documents may be open at once, each in its own window.
 * Without it, opening a document closes the one open before.
 */
public final class MultiWindow extends ViewerFeature {

    private static MultiWindow instance;

    /**
     * Gets an instance of this feature
     *
     * @return an instance of this feature
     */
    public static ViewerFeature getInstance() {
        if (instance == null) {
            instance = new MultiWindow();
        }
        return instance;
    }

    private MultiWindow() {
        super("MultiWindow");
    }
}
