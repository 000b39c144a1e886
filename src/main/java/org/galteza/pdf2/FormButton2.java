package org.galteza.pdf2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base class of the toggle-button fields, {@link FormCheckbox} and {@link FormRadioButton}.
 * Each widget of the field stands for one value (its "on" state); the value of the field
 * is the name of the widget that is on, or null when every widget is off.
 */
public abstract class FormButton2 extends FormElement {

    /** Ff flag 15: the user can't switch the selected button off by clicking it again */
    static final int FLAG_NO_TOGGLE_TO_OFF = 15;
    /** Ff flag 26: buttons with the same value are switched on and off together */
    static final int FLAG_RADIOS_IN_UNISON = 26;

    FormButton2(PDFDictionary dict) {
        super(dict);
    }

    FormButton2() {
        super();
    }

    /**
     * Add a widget annotation for this field at the specified rectangle on the
     * given page, which sets the field to <code>value</code> when selected, and return it.
     */
    public WidgetAnnotation addAnnotation(String value, PDFPage page, float x1, float y1, float x2, float y2) {
        if (value==null || value.equals("Off"))
            throw new IllegalArgumentException("Invalid value \""+value+"\"");
        WidgetAnnotation widget = new WidgetAnnotation();
        widget.setRectangle(x1,y1,x2,y2);
        widget.setPage(page);
        getAnnotations().add(widget);
        widget.setValue(value);
        return widget;
    }

    /**
     * Select the widget whose value is <code>value</code>, switching the others off.
     * A value of null switches every widget off.
     * @throws IllegalArgumentException if no widget has that value
     */
    public void setValue(String value) {
        List annotations = getAnnotations();
        if (value==null) {
            for (int i=0;i<annotations.size();i++)
                ((WidgetAnnotation)annotations.get(i)).setSelected(false);
        } else {
            WidgetAnnotation widget = getOptions().get(value);
            if (widget==null)
                throw new IllegalArgumentException("No widget has value \""+value+"\"");
            widget.setSelected(true);
        }
        updateFormData(value);
    }

    /**
     * Return the value of the widget that is on, or null if none is.
     */
    public String getValue() {
        return stateToValue(getName("V"));
    }

    /**
     * Set the value the field takes when the form is reset.
     * @throws IllegalArgumentException if no widget has that value
     */
    public void setDefaultValue(String value) {
        String oldvalue = getDefaultValue();
        if (value==null) {
            remove("DV");
        } else {
            WidgetAnnotation widget = getOptions().get(value);
            if (widget==null)
                throw new IllegalArgumentException("No widget has value \""+value+"\"");
            put("DV", new PDFName(widget.getOptionIndex()));
        }
        fireChange("defaultValue", oldvalue, value);
    }

    /**
     * Return the value the field takes when the form is reset, or null.
     */
    public String getDefaultValue() {
        return stateToValue(getName("DV"));
    }

    /**
     * Return a map of each value of this field to the widget that selects it,
     * in the order of the widgets.
     */
    public Map<String,WidgetAnnotation> getOptions() {
        Map<String,WidgetAnnotation> options = new LinkedHashMap<String,WidgetAnnotation>();
        List annotations = getAnnotations();
        for (int i=0;i<annotations.size();i++) {
            WidgetAnnotation widget = (WidgetAnnotation)annotations.get(i);
            if (widget.getValue()!=null && !options.containsKey(widget.getValue()))
                options.put(widget.getValue(), widget);
        }
        return options;
    }

    // A state name is an index into /Opt when the field has one
    private String stateToValue(PDFName state) {
        if (state==null || state.getName().equals("Off"))
            return null;
        String value = state.getName();
        PDFArray opt = getArray("Opt");
        if (opt!=null) {
            try {
                value = opt.getString(Integer.parseInt(value)).decode(TextEncoding.UCS);
            } catch (NumberFormatException e) {
            }
        }
        return value;
    }

    /**
     * Rebuild the "on" and "Off" appearances of each widget of this field.
     */
    public synchronized void rebuild() {
        super.rebuild();
        PDFName v = getName("V");
        List annotations = getAnnotations();
        for (int i=0,l=annotations.size();i<l;i++) {
            WidgetAnnotation widget = (WidgetAnnotation)annotations.get(i);
            String on = widget.getOptionIndex();
            if (on==null)
                continue;
            PDFStyle bg = widget.getBackgroundStyle();
            char mark = this instanceof FormRadioButton ? bg.getFormRadioButtonStyle() : bg.getFormCheckboxStyle();
            PDFStyle style = widget.getTextStyle();
            String[] states = { "N", "D" };
            for (int j=0;j<states.length;j++) {
                PDFCanvas canvas = widget.generateAppearance(states[j], on);
                if (style!=null && style.getFont()!=null)
                    drawMark(canvas, new PDFStyle(style), mark, widget.getInnerRectangle());
                canvas.flush();
                widget.generateAppearance(states[j], "Off").flush();
            }
            widget.put("AS", new PDFName(v!=null && v.getName().equals(on) ? on : "Off"));
        }
    }

    // Draw the mark centred in the box, sized to the box height when the style has no size
    private static void drawMark(PDFCanvas canvas, PDFStyle style, char mark, float[] bbox) {
        float dx = bbox[2] - bbox[0];
        float dy = bbox[3] - bbox[1];
        if (style.getFontSize()==0)
            style.setFont(style.getFont(), Math.min(dx, dy)*0.8f);
        char[] text = new char[] { mark };
        float width = style.getTextLength(new String(text));
        canvas.setStyle(style);
        LayoutBox box = new LayoutBox(width + 1);
        box.addTextNoBreak(text, 0, 1, style, null);
        box.flush();
        canvas.drawLayoutBox(box, bbox[0] + (dx-width)/2, bbox[3] - (dy-box.getHeight())/2);
    }
}
