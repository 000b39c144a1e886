/*
 * Declares an empty marker type; TextListener extends it and adds the only methods.
 */
package org.galteza.pdf2;

interface ContentSink {
}
