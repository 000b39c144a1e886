/*
 * Declares the text callbacks a ContentSink can receive: a start, each RenderEngine glyph, kerning
 * amounts, and an end carrying a stroke flag.
 */
package org.galteza.pdf2;

import java.io.IOException;

interface TextListener extends ContentSink {
    void textStart() throws IOException, InterruptedException;

    void textGlyph(RenderEngine.Glyph g) throws IOException, InterruptedException;

    void textEnd(boolean stroke) throws IOException, InterruptedException;

    void textKern(float kern) throws IOException, InterruptedException;
}
