/*
 * Lets the user pick a colour with red, green, blue and optionally opacity sliders, each drawn
 * with a round knob in its own paint, beside a swatch kept in step with the sliders. The static
 * helpers wrap the panel in a modal dialog, in a button that remembers the last colour chosen, and
 * in a pair of methods that store a colour in Preferences as a hex string. The dialog hands its
 * result back through a one-element array that the OK action fills before disposing the dialog.
 */
package org.galteza.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A panel to choose a colour with a slider for each of red, green and blue, and optionally one
 * for opacity, above a swatch of the colour.
 */
public class ColorChoicePanel extends JPanel implements ChangeListener {

    /**
     * Told of the colour chosen with {@link ColorChoicePanel#createButton}
     */
    public interface ColorChoiceListener {
        /**
         * Called only after OK is pressed, never on cancel, with the colour the dialog returned.
         */
        public void colorChosen(Color c);
    }

    /** The knob of the opacity slider: white with its right half black */
    static final Paint SPLIT_KNOB = new Color(255, 255, 255);

    private final JSlider[] sliders;
    private final JPanel swatch;

    /**
     * @param color the colour to start with
     * @param alpha whether the opacity may be chosen too
     */
    public ColorChoicePanel(Color color, boolean alpha) {
        super(new BorderLayout(5, 5));
        // Four knob paints are listed, and a panel without opacity uses only the first three.
        Paint[] knobs = { Color.red, Color.green, Color.blue, SPLIT_KNOB };
        sliders = new JSlider[alpha ? 4 : 3];
        JPanel rows = new JPanel(new GridLayout(0, 1));
        for (int i = 0; i < sliders.length; i++) {
            sliders[i] = new JSlider(0, 255);
            sliders[i].setUI(new KnobSliderUI(this, sliders[i], knobs[i]));
            // The listener is added before setColor runs, so the initial values already go through
            // stateChanged.
            sliders[i].addChangeListener(this);
            rows.add(sliders[i]);
        }
        swatch = new JPanel();
        swatch.setPreferredSize(new Dimension(40, 40));
        add(rows, BorderLayout.CENTER);
        add(swatch, BorderLayout.EAST);
        // A null colour starts the sliders at opaque black.
        setColor(color == null ? Color.black : color);
    }

    public void setColor(Color c) {
        sliders[0].setValue(c.getRed());
        sliders[1].setValue(c.getGreen());
        sliders[2].setValue(c.getBlue());
        if (sliders.length > 3) {
            // Without an opacity slider the alpha of c is not kept, and getColor reports 255.
            sliders[3].setValue(c.getAlpha());
        }
        swatch.setBackground(c);
    }

    public Color getColor() {
        // Alpha is fixed at 255 (opaque) when there are only three sliders.
        return new Color(sliders[0].getValue(), sliders[1].getValue(), sliders[2].getValue(), sliders.length > 3 ? sliders[3].getValue() : 255);
    }

    public void stateChanged(ChangeEvent e) {
        swatch.setBackground(getColor());
        swatch.repaint();
    }

    /**
     * Show a modal dialog to choose a colour, and return it, or null if the dialog was cancelled
     */
    public static Color showDialog(Component parent, String title, Color color, boolean alpha) {
        Color[] out = new Color[1];
        JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(parent), title, true);
        ColorChoicePanel chooser = new ColorChoicePanel(color, alpha);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(new OkAction(out, chooser, dialog));
        ok.setText(label("PDFViewer.OK", "OK"));
        JButton cancel = new JButton(new CancelAction(dialog));
        cancel.setText(label("PDFViewer.Cancel", "Cancel"));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout());
        content.add(chooser, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // The dialog is modal, so this call blocks until OK or Cancel disposes it or the window is
        // closed.
        dialog.setVisible(true);
        // Still null unless OkAction stored a colour, so cancelling or closing the window returns
        // null.
        return out[0];
    }

    private static String label(String key, String def) {
        // A UIManager entry under the key overrides the English default label.
        String s = UIManager.getString(key);
        return s == null ? def : s;
    }

    /**
     * Create a button showing the colour, which opens a dialog to choose another and tells the
     * listener of it
     */
    public static JButton createButton(final String title, Color color, final boolean alpha, final ColorChoiceListener listener) {
        // A one-element array lets the icon and the listener share and update the current colour
        // from inside the anonymous classes.
        final Color[] current = { color };
        final JButton button = new JButton();
        button.setIcon(new Icon() {
            public int getIconWidth() { return 16; }
            public int getIconHeight() { return 16; }
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // With no colour chosen yet the icon shows white, while the dialog opened from it
                // starts at black.
                g.setColor(current[0] == null ? Color.white : current[0]);
                g.fillRect(x, y, 16, 16);
                g.setColor(Color.black);
                g.drawRect(x, y, 15, 15);
            }
        });
        button.setToolTipText(title);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color c = showDialog(SwingUtilities.getRoot(button), title, current[0], alpha);
                if (c != null) {
                    current[0] = c;
                    button.repaint();
                    listener.colorChosen(c);
                }
            }
        });
        return button;
    }

    /**
     * Save the colour in the preferences, as "#AARRGGBB"
     */
    public static void saveColor(Preferences preferences, String key, Color c) {
        // OR-ing in bit 32 forces nine hex digits and dropping the first keeps eight, zero-padded.
        // Opaque red, getRGB 0xFFFF0000, gives "1ffff0000" and is stored as "#ffff0000".
        preferences.put(key, "#" + Long.toHexString(0x100000000L | (c.getRGB() & 0xFFFFFFFFL)).substring(1));
    }

    /**
     * Return the colour saved with {@link #saveColor}, or <code>def</code>
     */
    public static Color loadColor(Preferences preferences, String key, Color def) {
        String s = preferences == null ? null : preferences.get(key, null);
        // Only strings of exactly "#" plus eight characters are tried; anything else falls back to
        // def.
        if (s != null && s.length() == 9 && s.charAt(0) == '#') {
            try {
                // Eight hex digits fit in a long, and the cast to int keeps all 32 bits, so the
                // alpha byte is restored through the hasalpha flag.
                return new Color((int)Long.parseLong(s.substring(1), 16), true);
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    /**
     * Replaces the thumb of each slider with a circle filled with that slider's paint.
     */
    static class KnobSliderUI extends BasicSliderUI {
        final Paint knob;
        final ColorChoicePanel panel;

        KnobSliderUI(ColorChoicePanel panel, JSlider slider, Paint knob) {
            super(slider);
            this.panel = panel;
            this.knob = knob;
        }

        protected Dimension getThumbSize() {
            // A fixed 14 by 14 thumb so every knob circle is the same size.
            return new Dimension(14, 14);
        }

        public void paintThumb(Graphics g) {
            // Nothing is drawn for a disabled slider, so it shows no knob.
            if (slider.isEnabled()) {
                Rectangle r = thumbRect;
                int width = r.width;
                int height = r.height;
                g.translate(r.x, r.y);
                g.setColor(new Color(0, true));
                // A fully transparent colour (alpha 0) clears the thumb rectangle before the oval
                // is painted.
                g.fillRect(0, 0, width, height);
                ((Graphics2D)g).setPaint(knob);
                g.fillOval(0, 0, width, height);
                g.setColor(Color.black);
                // This knob is drawn with its right half filled black
                if (knob == ColorChoicePanel.SPLIT_KNOB) {
                    // The arc starts at the bottom (-90 degrees) and sweeps 180 degrees
                    // counterclockwise through the right side to the top.
                    g.fillArc(0, 0, width, height, -90, 180);
                }
                // Drawn one pixel smaller so the black outline stays inside the thumb rectangle.
                g.drawOval(0, 0, width - 1, height - 1);
            }
        }
    }

    static final class OkAction extends AbstractAction {
        final Color[] out;
        final ColorChoicePanel chooser;
        final JDialog dialog;

        OkAction(Color[] out, ColorChoicePanel chooser, JDialog dialog) {
            super();
            this.out = out;
            this.chooser = chooser;
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent e) {
            // The colour is stored before dispose so it is in place when showDialog returns.
            out[0] = chooser.getColor();
            dialog.dispose();
        }
    }

    static final class CancelAction extends AbstractAction {
        final JDialog dialog;

        CancelAction(JDialog dialog) {
            super();
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent e) {
            dialog.dispose();
        }
    }
}
