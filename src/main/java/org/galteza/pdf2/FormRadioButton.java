package org.galteza.pdf2;

import java.util.Map;

/**
 * A Radio Button form field. This is typically used to allow the user to choose one of
 * several options, represented graphically by {@link WidgetAnnotation}s. The value
 * of the field determines which of them is displayed.
 * 
 */
public final class FormRadioButton extends FormButton2 {

    FormRadioButton(final PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new, detached FormRadioButton.
     */
    public FormRadioButton() {
        // Ff bits 15 and 16 (NoToggleToOff and Radio)
        put("FT", new PDFName("Btn"));
        // Bits are counted from 1, so bits 15 and 16 are 16384 + 32768 = 49152. Any flag set
        // through setFlag later modifies this value.
        put("Ff", PDFNumber.valueOf(49152));
    }

    /**
     * Return the "RadiosInUnison" flag.
     */
    public boolean isRadiosInUnison() {
        // Reads the same Ff entry that the constructor initialises.
        return getFlag(FLAG_RADIOS_IN_UNISON); 
    }
    
    /**
     * Set the "RadiosInUnison" flag
     * @see #isRadiosInUnison()
     */
    public void setRadiosInUnison(final boolean unison) {
        setFlag(FLAG_RADIOS_IN_UNISON, unison);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(final String value) {
        // These overrides only delegate, so the behaviour of each is the FormButton one.
        super.setValue(value);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultValue(final String value) {
        super.setDefaultValue(value);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getValue() {
        return super.getValue();
    }
        
    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultValue() {
        return super.getDefaultValue();
    }
        
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, WidgetAnnotation> getOptions() {
        return super.getOptions();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rebuild() {
        super.rebuild();
    }

    /**
     * Return true if the "NoToggleToOff" flag is set
     * (the user can't toggle an active button to inactive by
     * clicking on it - they have to choose a different one)
     */
    public boolean isNoToggleToOff() {
        // The constructor's initial Ff value decides this result until the flags are changed.
        return getFlag(FLAG_NO_TOGGLE_TO_OFF);
    }

}
