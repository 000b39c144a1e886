package org.galteza.pdf;

/**
 * A sound, which a PDFAction may play: the wrapper of an org.galteza.pdf2.PDFSound.
 */
public class PDFSound extends PDFWrapper {

    /**
     * The wrapped pdf2 object
     */
    final org.galteza.pdf2.PDFSound sound;

    PDFSound(org.galteza.pdf2.PDFSound sound) {
        this.sound = sound;
    }

    Object getLibraryObject() {
        return sound;
    }
}
