package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;
import java.util.BitSet;

/**
 * How a shape or a piece of text in a graph is drawn: its colour, font, text alignment
 * and rotation, and which edges of a polygon are outlined. A style is bound to the graph
 * it is drawn in, which supplies the font scale, the light and the border colour.
 * <p>Text alignment is a bit mask: 1 puts the top of the text on the anchor, 4 the
 * baseline and 16 the middle; 8 puts the left end of the text on the anchor, 2 the right
 * end and 32 the centre.
 */
public class Style implements Cloneable {

    public static double defaultFontScale = 1.0;
    public static double defaultLineThickness = 0.5;
    public static double defaultPieEdgeDegrees = 5;
    public static int defaultLightLevel = 40;
    public static LightVector defaultLightVector = new LightVector(-1, 2, 3);
    public static Color defaultBorderColor = Color.black;

    private Paint color;
    private String fontname;
    private int fontstyle;
    private float fontsize;
    private int align;
    private double rotate;
    private Edges edges;
    private Graph graph;
    double lineThickness = Double.NaN;

    /**
     * A style for a filled shape of the given colour.
     */
    public Style(Paint color) {
        this(color, "Helvetica", 0, 10f, 12);
    }

    /**
     * A style for text.
     * @param fontstyle 0 plain, 1 bold, 2 italic, 3 bold italic
     */
    public Style(Color color, String fontname, int fontstyle, float fontsize) {
        this(color, fontname, fontstyle, fontsize, 12);
    }

    public Style(Color color, String fontname, int fontstyle, float fontsize, int align) {
        this((Paint) color, fontname, fontstyle, fontsize, align);
    }

    private Style(Paint color, String fontname, int fontstyle, float fontsize, int align) {
        this.color = color;
        this.fontname = fontname;
        this.fontstyle = fontstyle;
        this.fontsize = fontsize;
        this.align = align;
        this.edges = new Edges();
    }

    /**
     * Bind this style to the graph it is drawn in, and return it.
     */
    public Style bind(Graph g) {
        this.graph = g;
        return this;
    }

    Graph getGraph() { return graph; }

    public void setAlign(int align) { this.align = align; }
    public int getAlign() { return align; }

    public void setRotate(double degrees) { this.rotate = degrees; }
    public double getRotate() { return rotate; }

    public Paint getColor() { return color; }

    /** The font name, lower-cased */
    public String getFontName() { return fontname.toLowerCase(); }
    public int getFontStyle() { return fontstyle; }

    /** The font size, times the font scale of the bound graph */
    public float getFontSize() {
        return graph == null ? fontsize : (float) (fontsize * graph.getFontScale());
    }

    /** The edges of a polygon to outline: edge <i>i</i> runs from point <i>i</i> to point <i>i+1</i> */
    public Edges edges() { return edges; }

    public Object clone() {
        try {
            Style s = (Style) super.clone();
            s.edges = new Edges();
            s.edges.bits.or(edges.bits);
            s.edges.all = edges.all;
            return s;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /**
     * The set of outlined edges of a polygon.
     */
    public static final class Edges {
        private final BitSet bits = new BitSet();
        private boolean all;

        public void set(int i) { bits.set(i); }
        public void setAll() { all = true; }
        public boolean isSet(int i) { return all || bits.get(i); }
    }
}
