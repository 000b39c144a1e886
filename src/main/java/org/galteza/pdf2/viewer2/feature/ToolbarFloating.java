package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.ViewerFeature;

/**
 * A Feature which indicates that the toolbars should be "floating", i.e. that they should
 * be freely positionable.
 *
 */
public final class ToolbarFloating extends ViewerFeature {

    private static ToolbarFloating instance;
    
    /**
     * Gets an instance of this feature
     *
     * @return an instance of this feature
     */
    public static ViewerFeature getInstance() {
        // Created on first request. Every later call returns the same object.
        if(instance == null) {
            instance = new ToolbarFloating();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the instance.
     */
    private ToolbarFloating() {
        super("ToolbarFloating");
    }

    /**
     * Off unless asked for.
     */
    public boolean isEnabledByDefault() {
        return false;
    }
}
