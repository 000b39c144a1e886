/*
 * Builds the Swing components that stand in for checkbox and radio-button widget annotations on a
 * page, and wires up their input. matches accepts only widget annotations whose field is a radio
 * button or checkbox. createComponent makes the base component and attaches one listener as its
 * mouse, focus and key listener. That listener changes selection on mouse release or on a released
 * space key, then runs the field's mouse-up script, refreshes the widget and repaints. Focus
 * changes run the focus and blur scripts, and read-only fields ignore all input.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import org.galteza.pdf2.FormCheckbox;
import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.FormRadioButton;
import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.WidgetAnnotation;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PagePanel;

/**
 * An implementation of {@link WidgetFactory} to create anchors for RadioButton and Checkbox AcroForm fields.
 */
public class FormRadioButtonWidgetFactory extends WidgetFactory {

    /**
     * Returns a new instance
     */
    public static FormRadioButtonWidgetFactory getInstance() {
        return new FormRadioButtonWidgetFactory();
    }

    public FormRadioButtonWidgetFactory() {
        super("FormRadioButtonWidgetFactory");
    }

    @Override
    public boolean matches(PDFAnnotation a) {
        if (a instanceof WidgetAnnotation) {
            FormElement fe = ((WidgetAnnotation)a).getField();
            // A widget with no field yields null, which fails both instanceof tests, so it is not
            // matched.
            return fe instanceof FormRadioButton || fe instanceof FormCheckbox;
        }
        return false;
    }

    @Override
    public JComponent createComponent(PagePanel pp, PDFAnnotation a) {
        /* Create a basic button, and add the appropriate handler to it */
        WidgetAnnotation widget = (WidgetAnnotation)a;
        DocumentPanel docpanel = pp.getDocumentPanel();

        JComponent jc = createBaseComponent(pp, a, null);

        // Add event listener
        RadioButtonListener listener = new RadioButtonListener(jc, widget, docpanel);
        jc.addMouseListener(listener);
        jc.addFocusListener(listener);
        jc.addKeyListener(listener);
        return jc;
    }

    /*
     * A mouse and focus listener that handles clicks on buttons and controls their appearance.
     */

    private static class RadioButtonListener implements FocusListener, MouseListener, KeyListener {
        private final JComponent component;
        /**
         * Taken from the annotation once at construction; every handler checks its read-only flag
         * before acting.
         */
        private final FormElement field;
        private final WidgetAnnotation annotation;
        private final DocumentPanel documentPanel;

        RadioButtonListener(final JComponent component, final WidgetAnnotation widget, final DocumentPanel docpanel) {
            this.component = component;
            this.annotation = widget;
            this.field = annotation.getField();
            this.documentPanel = docpanel;
        }

        @Override
        public void mouseEntered(final MouseEvent e) {
        }

        @Override
        public void mouseExited(final MouseEvent e) {
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
        }

        public void mousePressed(final MouseEvent e) {
            if (!field.isReadOnly()) {
                // Only a press takes focus, which brings in the focus handler below; the value
                // changes only on release.
                component.grabFocus(); // Grab focus on mousedown
            }
        }

        public void mouseReleased(final MouseEvent e) {
            /* Trigger action on mouseup */
            if (!field.isReadOnly()) {
                if (field instanceof FormCheckbox) {
                    // A checkbox just flips this one widget's selection.
                    annotation.setSelected(!annotation.isSelected());
                } else {
                    FormRadioButton btn = (FormRadioButton)field;
                    boolean unison = btn.isRadiosInUnison();
                    // toggleoff is true when the field's no-toggle-to-off flag is clear, meaning a
                    // selected button may be switched off.
                    boolean toggleoff = !btn.isNoToggleToOff();
                    boolean isSelected = annotation.isSelected();
                    // For example, clicking an unselected button in unison sets the whole field's
                    // value to this widget's value, while without unison it selects just this
                    // annotation. Clicking a selected button with toggle-off allowed deselects
                    // this annotation (no unison) or sets the field value to null (unison).
                    // Clicking a selected button with no-toggle-to-off set changes nothing.
                    if (!isSelected && unison) {
                        btn.setValue(annotation.getValue());
                    } else if (!isSelected) {
                        annotation.setSelected(true);
                    } else if (isSelected && toggleoff && !unison) {
                        annotation.setSelected(false);
                    } else if (isSelected && toggleoff) {
                        btn.setValue(null);
                    }
                }
                // The script runs after the selection change, so it sees the new state, and the
                // widget is refreshed and repainted after the script has run.
                documentPanel.getJSManager().runEventFieldMouseUp(documentPanel, annotation, e);
                WidgetFactory.refreshWidget(documentPanel, annotation);
                component.repaint();
            }
        }

        @Override
        public void focusGained(final FocusEvent e) {
            if (!field.isReadOnly()) {
                documentPanel.getJSManager().runEventFieldFocus(documentPanel, annotation, false, false);
                component.repaint();
            }
        }

        /**
         * Unlike focusGained, the blur script also requires component.isValid(), so an invalidated
         * component sends no blur event.
         */
        @Override
        public void focusLost(final FocusEvent e) {
            /* Trigger "blur" action when focus is lost */
            if (component.isValid() && !field.isReadOnly()) {
                documentPanel.getJSManager().runEventFieldBlur(documentPanel, annotation, false, false);
                component.repaint();
            }
        }

        @Override
        public void keyPressed(final KeyEvent e) {
        }

        @Override
        public void keyTyped(final KeyEvent e) {
        }

        @Override
        public void keyReleased(final KeyEvent e) {
            // A space release replays the mouse-release logic with a synthetic one-click event at
            // (0,0) that carries the key event's time and modifiers. The press step and its focus
            // grab are skipped, and other keys do nothing.
            if (!field.isReadOnly() && e.getKeyCode() == KeyEvent.VK_SPACE) {
                mouseReleased(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, e.getWhen(), e.getModifiersEx(), 0, 0, 1, false));
            }
        }
    }

}
