/*
 * Guards the closing of one document's internal frame: when it is about to close, the panel's PDF
 * is cleared at once unless the panel is dirty and unprompted dirty closes are off. In that case
 * the user is asked to confirm, and a No answer vetoes the close.
 */
package org.galteza.pdf2.viewer2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

class CloseVetoListener implements VetoableChangeListener
{
    final DocumentPanel panel;
    final JInternalFrame frame;
    final FrameCreator control;    
    CloseVetoListener(FrameCreator control, DocumentPanel panel, JInternalFrame frame) {
        this.control = control;
        this.panel = panel;
        this.frame = frame;
    }
    public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
        if (event.getPropertyName().equals("closed") && (Boolean)event.getNewValue()) {
            if (control.viewer.getUnpromptedDirtyClose() || !panel.isDirty()) {
                // The listener removes itself before clearing the PDF, so a frame it let close is
                // not checked again.
                frame.removeVetoableChangeListener(this);
                panel.setPDF(null);
                panel.requestFocusInWindow();
            } else {
                frame.toFront();
                int retval = JOptionPane.showConfirmDialog(control.viewer, UIManager.getString("PDFViewer.ConfirmCloseText"), UIManager.getString("PDFViewer.Confirm"), JOptionPane.YES_NO_OPTION);
                // Any answer other than No, including dismissing the dialog, lets the close go
                // ahead.
                if (retval!=JOptionPane.NO_OPTION) {
                    frame.removeVetoableChangeListener(this);
                    panel.setPDF(null);
                    panel.requestFocusInWindow();
                } else {                    
                    throw new PropertyVetoException("Close cancelled", event);
                }
            }
        }
    }
}
