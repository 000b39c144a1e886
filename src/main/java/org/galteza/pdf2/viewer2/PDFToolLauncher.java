package org.galteza.pdf2.viewer2;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * The window of the desktop viewer: a frame holding a {@link PDFViewer}. Closing it ends the
 * program.
 */
class PDFToolLauncher {
    final PDFViewer viewer;
    final JFrame frame;

    PDFToolLauncher(PDFViewer viewer) {
        this.viewer = viewer;
        frame = new JFrame("PDF Viewer");
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new ExitOnCloseListener(this));
        URL icon = PDFViewer.class.getResource("resources/BFO16.png");
        if (icon != null) {
            frame.setIconImage(new ImageIcon(icon).getImage());
        }
        frame.setContentPane(viewer);
    }

    /**
     * Show the window, at most 1000x800 and within the screen
     */
    void show() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setSize(Math.min(1000, screen.width), Math.min(800, screen.height - 40));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
