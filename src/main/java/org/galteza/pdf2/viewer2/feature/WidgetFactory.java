package org.galteza.pdf2.viewer2.feature;

import java.awt.BorderLayout;
import java.awt.Cursor;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.WidgetAnnotation;
import org.galteza.pdf2.viewer2.AnnotationComponentFactory;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PagePanel;

/**
 * The base of the factories making the components of form field widgets. The page's image shows
 * the widget; its component takes the focus, the mouse and the keys.
 */
public abstract class WidgetFactory extends AnnotationComponentFactory {

    public WidgetFactory(String name) {
        super(name);
    }

    /**
     * Create the component of a widget: a transparent, focusable panel holding
     * <code>inner</code>, or nothing if it is null. A read-only field gets no hand cursor.
     */
    protected JComponent createBaseComponent(PagePanel pagePanel, PDFAnnotation annotation, JComponent inner) {
        JPanel c = new JPanel(new BorderLayout());
        c.setOpaque(false);
        c.setFocusable(true);
        if (inner != null) {
            c.add(inner, BorderLayout.CENTER);
        }
        WidgetAnnotation widget = (WidgetAnnotation)annotation;
        if (widget.getField() != null && !widget.getField().isReadOnly()) {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        return c;
    }

    /**
     * Draw the widget again after its value has changed, and mark the document as changed
     */
    public static void refreshWidget(DocumentPanel panel, WidgetAnnotation annotation) {
        panel.setDirty(true);
        panel.redraw(annotation.getPage());
    }
}
