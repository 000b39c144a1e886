package org.galteza.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Slider look with a fixed 14x14 round thumb filled with the knob paint. A disabled slider gets no
 * thumb.
 */
class ColorChoicePanel$10 extends BasicSliderUI {
    final Paint knob;
    final ColorChoicePanel this$0;

    ColorChoicePanel$10(ColorChoicePanel panel, JSlider slider, Paint knob) {
        super(slider);
        this$0 = panel;
        this.knob = knob;
    }

    protected Dimension getThumbSize() {
        return new Dimension(14, 14);
    }

    public void paintThumb(Graphics g) {
        if (slider.isEnabled()) {
            Rectangle r = thumbRect;
            int i = r.width;
            int j = r.height;
            g.translate(r.x, r.y);
            // Alpha-zero colour, so this fill leaves the background showing.
            g.setColor(new Color(0, true));
            g.fillRect(0, 0, i, j);
            ((Graphics2D)g).setPaint(knob);
            g.fillOval(0, 0, i, j);
            g.setColor(Color.black);
            // This knob is drawn with its right half filled black
            if (knob == ColorChoicePanel.SPLIT_KNOB) {
                // Starting at -90 degrees and sweeping 180 counter-clockwise covers the right
                // half.
                g.fillArc(0, 0, i, j, -90, 180);
            }
            // Width and height minus one keep the outline's right and bottom edges inside the
            // thumb rectangle.
            g.drawOval(0, 0, i - 1, j - 1);
        }
    }
}
