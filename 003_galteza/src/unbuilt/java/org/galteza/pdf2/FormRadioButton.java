package org.galteza.pdf2;

import java.util.Map;

/**
 * 
 * A group of inter-related radio buttons.
 * 
 */

public final class FormRadioButton extends FormField {

    public FormRadioButton() {
        b("FT", PDFName.get("Btn"));
        // Radio buttons +NoToggleToOff
        putEntry("Ff", PdfNumber.forInt(49152));
    }
    
    /**
     * If <code>true</code>, then if any radio button in the group is "on",
     * all radio buttons in the group are on.
     *
     * @param radioIU true for radios to be in unison
     */
    public void setRadiosInUnison(boolean radioIU) {
        // This changes only the unison flag. The radio and NoToggleToOff bits set by the
        // constructor remain as they are.
        setFlag(FormField.RADIOS_IN_UNISON, radioIU);
    }

    /**
     * If <code>true</code>, then if any radio button in the group is "on",
     * all radio buttons in the group are on.
     *
     * @return true for radios to be in unison
     */
    public boolean isRadiosInUnison() {
        return getFlag(RADIOS_IN_UNISON);
    }

    /**
     * Set the current value of this radio button group.
     */
    @Override
    public void setValue(String val)
    {
        super.setValue(val);
    }
    
    /**
     * Set the default value of this radio button group.
     */
    @Override
    public void setDefaultValue(String val)
    {
        super.setDefaultValue(val);
    }

    /**
     * Return the current value of this radio button group
     */
    @Override
    public String getValue()
    {
        return super.getValue();
    }

    /**
     * Return the default value of this radio button group
     */
    @Override
    public String getDefaultValue()
    {
        return super.getDefaultValue();
    }

    
    /**
     * Get the options of this radio group
     */
    @Override
    public Map<String,WidgetAnnotation> getOptions() {
        return super.getOptions();
    }
    
    /**
     * Force button to update its appearance to indicate its current state.
     */
    @Override
    public void rebuild()
    {
        super.rebuild();
    }
    
    /**
     * Return whether the NoToggleToOff flag is set for this radio group.
     */
    public boolean isNoToggleToOff()
    {
        return getFlag(NO_TOGGLE_TO_OFF);
    }
}
