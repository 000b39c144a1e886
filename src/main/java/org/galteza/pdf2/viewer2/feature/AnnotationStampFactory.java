/*
 * Supplies Swing components for stamp annotations on a page panel. It accepts only AnnotationStamp
 * instances, builds the base component through the superclass, then lets editable stamps be
 * dragged while read-only stamps get a hand cursor.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.UIManager;

import org.galteza.pdf2.AnnotationStamp;
import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.viewer2.AnnotationComponentFactory;
import org.galteza.pdf2.viewer2.PagePanel;

/**
 * An {@link AnnotationComponentFactory} for {@link AnnotationStamp}s
 * 
 */
public class AnnotationStampFactory extends org.galteza.pdf2.viewer2.AnnotationComponentFactory {

    
    public AnnotationStampFactory(){
        super("AnnotationStamp");
    }

    @Override
    public boolean matches(PDFAnnotation a){
        return a instanceof AnnotationStamp;
    }

    public String getAnnotationType(){
        // The label comes from the UIManager defaults, so it is null when the key
        // "PDFViewer.annot.Stamp" is not registered.
        return UIManager.getString("PDFViewer.annot.Stamp"); 
    }

    @Override
    public JComponent createComponent(final PagePanel pagePanel, final PDFAnnotation a){
        // This cast is safe only when matches approved the annotation first.
        final AnnotationStamp annot = (AnnotationStamp)a;
        JComponent c = super.createComponent(pagePanel, a);
        if(!annot.isReadOnly()){
            c.addMouseListener(new MouseAdapter() {
               public void mouseClicked(MouseEvent event) {
               }
            });
            makeComponentDraggable(c, annot, true);
        } else {
           // Read-only stamps are not made draggable.
           c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        return c;
    }
}
