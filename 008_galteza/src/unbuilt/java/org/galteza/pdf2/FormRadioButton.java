package org.galteza.pdf2;

/**
 * Represents a radio button form field.
 *
 * @see Form
 */
public final class FormRadioButton extends FormButton2 {

    FormRadioButton(PDFDictionary dict) {
        super(dict);
    }
    
    /**
     * Create a new radio button field.
     */
    public FormRadioButton() {
        put("FT", new PDFName("Btn"));
        // 0xC000 sets bits 15 and 16 in the 1-based numbering used by getFlag.
        put("Ff", new PDFNumber(0xC000));
    }

    /**
     * Return whether the "Radios in Unison" flag is set.
     * @return whether radio buttons should be treated as being in unison with other buttons with the same name and export value
     */
    public boolean isRadiosInUnison() {
        // Flag 26 is bit value 1<<25, or 0x2000000.
        return getFlag(26);
    }
    
    /**
     * Set whether the "Radios in Unison" flag is set.
     */
    public void setRadiosInUnison(boolean unison) {
        setFlag(26, unison);
    }
}
