package org.galteza.pdf2.viewer2.feature;

import org.galteza.pdf2.viewer2.ViewerFeature;

/**
 * A Feature which indicates that the toolbars (even if visible) should be disabled.
 */
public final class ToolbarDisabling extends ViewerFeature {

    private static ToolbarDisabling instance;
    
    /**
     * Gets an instance of this feature
     *
     * @return an instance of this feature
     */
    public static ViewerFeature getInstance() {
        // Created on first request. Every later call returns the same object.
        if(instance == null) {
            instance = new ToolbarDisabling();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the instance.
     */
    private ToolbarDisabling() {
        super("ToolbarDisabling");
    }

    /**
     * Off unless asked for.
     */
    public boolean isEnabledByDefault() {
        return false;
    }
}
