package org.galteza.pdf2.viewer2;

import org.galteza.pdf2.PDFAction;

/**
 * A feature that runs {@link PDFAction}s of some kind, such as those of links and form fields.
 * See {@link DocumentPanel#runAction}.
 */
public abstract class ActionHandler extends ViewerFeature {

    public ActionHandler(String name) {
        super(name);
    }

    /**
     * Whether this handler runs the action
     */
    public abstract boolean matches(DocumentPanel panel, PDFAction action);

    /**
     * Run the action on the document in the panel
     */
    public abstract void run(DocumentPanel panel, PDFAction action);
}
