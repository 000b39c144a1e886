package org.galteza.pdf2.viewer2.feature;

import java.awt.GridLayout;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.galteza.pdf2.PDFParser;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.Exporter;

/**
 * An {@link Exporter} writing the document as a multi-page TIFF image, at a resolution from 1 to
 * 300 DPI, in colour, grey or black and white. Off unless asked for.
 */
public class TiffExporter extends Exporter {

    private static final String[] MODELS = { "Device RGB", "Device Gray", "Black & White" };

    public TiffExporter() {
        super("TiffExporter");
    }

    public boolean isEnabledByDefault() {
        return false;
    }

    public JComponent getComponent() {
        JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
        JComboBox model = new JComboBox(MODELS);
        model.setName("ColorModel");
        JTextField dpi = new JTextField("72", 4);
        dpi.setName("DPI");
        panel.add(new JLabel("Color Model:"));
        panel.add(model);
        panel.add(new JLabel("DPI:"));
        panel.add(dpi);
        return panel;
    }

    private static JComponent find(JComponent component, String name) {
        for (int i = 0; i < component.getComponentCount(); i++) {
            if (name.equals(component.getComponent(i).getName())) {
                return (JComponent)component.getComponent(i);
            }
        }
        return null;
    }

    private static int getDPI(JComponent component) {
        try {
            int dpi = Integer.parseInt(((JTextField)find(component, "DPI")).getText().trim());
            return dpi >= 1 && dpi <= 300 ? dpi : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String validateComponent(JComponent component) {
        return getDPI(component) < 0 ? "The DPI must be a number from 1 to 300" : null;
    }

    /**
     * Write the TIFF, with the options of the component (72 DPI in colour if it is null)
     */
    public void export(DocumentPanel panel, JComponent component, OutputStream out) throws IOException {
        int dpi = 72;
        ColorModel cm = ColorModel.getRGBdefault();
        if (component != null) {
            dpi = getDPI(component);
            if (dpi < 0) {
                throw new IllegalArgumentException(validateComponent(component));
            }
            int model = ((JComboBox)find(component, "ColorModel")).getSelectedIndex();
            cm = model == 1 ? PDFParser.GRAYSCALE : model == 2 ? PDFParser.BLACKANDWHITE : cm;
        }
        panel.getParser().writeAsTIFF(out, dpi, cm);
    }
}
