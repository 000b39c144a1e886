package org.galteza.pdf2.viewer2;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JComponent;

/**
 * A feature that writes the document shown in a {@link DocumentPanel} in some format, with
 * options the user may choose on the exporter's component.
 */
public abstract class Exporter extends ViewerFeature {

    public Exporter(String name) {
        super(name);
    }

    /**
     * Return a new component for the user to choose the options of the export, or null if there
     * are none
     */
    public JComponent getComponent() {
        return null;
    }

    /**
     * Return null if the options chosen on the component are acceptable, else a message saying
     * why not. Always null by default.
     */
    public String validateComponent(JComponent component) {
        return null;
    }

    /**
     * Write the panel's document to <code>out</code>, with the options chosen on the component
     * (null if there is none)
     */
    public abstract void export(DocumentPanel panel, JComponent component, OutputStream out) throws IOException;
}
