package org.galteza.pdf2;

/**
 * Marker interface for listeners on content. Sub-interfaces such as
 * {@link TextListener} declare the actual callbacks.
 */
interface ContentListener {
}
