package org.galteza.pdf2;

import java.io.IOException;

/**
 * Callback object used to pass information about text to an object.
 */

interface TextListener extends ContentListener {

    /**
     * Called at the start of a text block.
     */
    public void textStart() throws IOException, InterruptedException;
    
    /**
     * Called for each glyph in the text.
     */
    public void textGlyph(ContentEngine.TextGlyph g) throws IOException, InterruptedException ;

    /**
     * Called at the end of a text block.
     */
    public void textEnd(boolean pageFinished) throws IOException, InterruptedException;

    /**
     * Called with a horizontal adjustment between two glyphs.
     */
    public void textKern(float dx) throws IOException, InterruptedException;
}
