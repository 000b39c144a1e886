/*
 * Draws a graph into an RGB image of fixed pixel size. The constructor creates the image and an
 * antialiased Graphics2D. Then render fills the background and passes this output to the graph,
 * which calls back line, poly, text and the setters. Output's y axis runs up but the image's runs
 * down, so each drawing call flips y against the height h. Thickness, dash and phase are shared
 * stroke state, and every setter rebuilds the stroke from all three.
 */
package org.galteza.graph.output;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.galteza.graph.BoundingBox;
import org.galteza.graph.Graph;
import org.galteza.graph.Point;
import org.galteza.graph.Style;

/**
 * An {@link Output} that draws a graph into an image of a given size in pixels, held in
 * <code>image</code> once {@link #render} returns.
 */
public class ImageOutput extends Output {

    protected BufferedImage image;
    protected Graphics2D g;
    private final int w, h;
    private final Color bg;
    private float thickness = 1;
    private float[] dash;
    private float dashphase;

    public ImageOutput(int w, int h, Color bg) {
        this.w = w;
        this.h = h;
        this.bg = bg;
        // TYPE_INT_RGB has no alpha channel, so the background fill in render covers every pixel.
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Draw the graph into the image.
     */
    public void render(Graph graph) throws IOException {
        g.setPaint(bg);
        // The fill must come before toCanvas so that shapes land on top of it; a second render
        // paints over the first.
        g.fillRect(0, 0, w, h);
        graph.toCanvas(this);
    }

    /** The image the graph was drawn into */
    public BufferedImage getImage() {
        return image;
    }

    public BoundingBox getCanvas() {
        return new BoundingBox(new Point(0, 0), new Point(w, h));
    }

    public void setLineThickness(double t) {
        thickness = (float) t;
        stroke();
    }

    public void setLineDash(double dashlength, double dashgap, double dashphase) {
        // A zero length or zero gap gives a null dash array, which BasicStroke draws as a solid
        // line.
        dash = dashlength == 0 || dashgap == 0 ? null : new float[] { (float) dashlength, (float) dashgap };
        this.dashphase = (float) dashphase;
        stroke();
    }

    private void stroke() {
        // Built from all three fields, so changing the thickness keeps the current dash, and the
        // reverse.
        g.setStroke(new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, dash, dashphase));
    }

    public void setColor(Paint paint) {
        // A null paint leaves the previous paint in force.
        if (paint != null)
            g.setPaint(paint);
    }

    public void line(double x1, double y1, double x2, double y2) {
        // Flips y, e.g. with h = 100 a point at y = 10 is drawn at pixel row 90.
        g.draw(new Line2D.Double(x1, h - y1, x2, h - y2));
    }

    public void poly(String type, double[] xp, double[] yp, int pl) {
        Path2D.Double p = new Path2D.Double();
        for (int i = 0; i < pl; i++) {
            if (i == 0)
                p.moveTo(xp[i], h - yp[i]);
            else
                p.lineTo(xp[i], h - yp[i]);
        }
        // closePath joins the last point back to the first, so callers need not repeat it.
        p.closePath();
        g.fill(p);
    }

    private Font font(Style style) {
        String name = style.getFontName();
        if (name.equals("times") || name.equals("serif"))
            name = Font.SERIF;
        else if (name.equals("courier") || name.equals("monospaced"))
            name = Font.MONOSPACED;
        else
            name = Font.SANS_SERIF;
        int s = style.getFontStyle();
        // A style outside 0..3 falls back to plain; the font is made at size 1 and then scaled to
        // the style's size.
        return new Font(name, s < 0 || s > 3 ? Font.PLAIN : s, 1).deriveFont(style.getFontSize());
    }

    private TextLayout layout(String text, Style style) {
        // TextLayout rejects an empty string, so empty text is measured and drawn as a single
        // space.
        return new TextLayout(text.length() == 0 ? " " : text, font(style), new FontRenderContext(null, true, true));
    }

    public BoundingBox getTextBox(String text, Style style) {
        TextLayout t = layout(text, style);
        double width = t.getAdvance(), ascent = t.getAscent(), descent = t.getDescent();
        // Uses the same anchor rule as text at the origin, so the box's corners are offsets from
        // any anchor.
        Point p = getTextAnchor(0, 0, width, ascent, style.getAlign());
        Point origin = new Point(0, 0);
        Point[] c = { new Point(p.x(), p.y() - descent), new Point(p.x() + width, p.y() - descent),
                      new Point(p.x(), p.y() + ascent), new Point(p.x() + width, p.y() + ascent) };
        for (int i = 0; i < c.length; i++)
            c[i] = rotate(origin, c[i], style.getRotate());
        return new BoundingBox(c);
    }

    public void text(String text, double x, double y, Style style) {
        TextLayout t = layout(text, style);
        Point p = getTextAnchor(x, y, t.getAdvance(), t.getAscent(), style.getAlign());
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setPaint(style.getColor());
        if (style.getRotate() != 0)
            g2.rotate(-Math.toRadians(style.getRotate()), x, h - y);
        t.draw(g2, (float) p.x(), (float) (h - p.y()));
        // g2 is a copy, so the paint and rotation set on it never reach g.
        g2.dispose();
    }

    public boolean canRotate() { return true; }
}
