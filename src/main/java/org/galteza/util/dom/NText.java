package org.galteza.util.dom;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Represents the text content between elements.
 *
 * @see NDocument
 * @see NElement
 */
public class NText extends NNode {

    private final Text text;

    NText(NDocument document, Text text) {
        super(document);
        this.text = text;
    }

    Node getNode() { return text; }

    /**
     * Return the underlying W3C Text.
     */
    public Text getWrapped() {
        return text;
    }

    public String toString() {
        return text.getData();
    }
}
