package org.galteza.util.dom;

import org.w3c.dom.Node;

/**
 * The base class of the nodes of an {@link NDocument}: an {@link NElement}
 * or an {@link NText}. Each wraps one node of the underlying W3C Document.
 *
 * @see NDocument
 */
public abstract class NNode {

    final NDocument document;

    NNode(NDocument document) {
        this.document = document;
    }

    /**
     * Return the underlying W3C Node.
     */
    abstract Node getNode();
}
