package org.galteza.pdf2.viewer2;

import java.awt.Dimension;

import javax.swing.JInternalFrame;

import org.galteza.pdf2.viewer2.feature.MultiWindow;

/**
 * Creates the internal frame of a document on the viewer's desktop: closing it asks first if
 * the document has unsaved changes, and activating it makes its document the active one.
 */
class FrameCreator {
    final PDFViewer viewer;

    FrameCreator(PDFViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Put the panel in a new internal frame titled <code>name</code>, and show it
     */
    JInternalFrame createFrame(DocumentPanel panel, String name) {
        JInternalFrame frame = new JInternalFrame(name, true, true, true, true);
        frame.setContentPane(panel);
        frame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
        frame.addVetoableChangeListener(new CloseVetoListener(this, panel, frame));
        frame.addInternalFrameListener(new DocumentFrameListener(this, frame));
        Dimension size = viewer.desktop.getSize();
        int offset = 20 * (viewer.frameCounter++ % 10);
        int width = Math.max(300, size.width * 3 / 4), height = Math.max(300, size.height * 3 / 4);
        frame.setBounds(offset, offset, width, height);
        viewer.desktop.add(frame);
        frame.setVisible(true);
        if (!viewer.hasFeature(MultiWindow.getInstance())) {
            try {
                frame.setMaximum(true);
            } catch (java.beans.PropertyVetoException e) {
            }
        }
        return frame;
    }
}
