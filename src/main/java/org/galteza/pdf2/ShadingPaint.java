/*
 * Paints PDF axial (type 2) and radial (type 3) shadings for Java2D. The constructor reads Coords,
 * Domain and Extend and samples the shading function into 256 colours. createContext picks the
 * matching context. renderTo draws the whole device rectangle once into a BufferedImage through
 * the user-to-device transform, calling the subclass paint. getRaster then cuts tiles out of that
 * image. Axial shading is drawn as many short lines across the axis, and radial shading as circles
 * stepped between the start and end circles.
 */
package org.galteza.pdf2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/* package */ class ShadingPaint implements Paint {
    final int shadingType;
    /**
     * Axial uses x0 y0 x1 y1; radial uses x0 y0 r0 x1 y1 r1, read as centre, radius, centre,
     * radius.
     */
    final float[] coords; // [Axial=4, Radial=6]
    final float[] domain;
    final boolean extendStart, extendEnd;
    /**
     * Always 256 entries; index 0 holds the colour at domain[0] and index 255 the colour at
     * domain[1].
     */
    final Color[] colors;

    ShadingPaint(PDFStream stream) {
        int shadingType = stream.getDict().getNumber("ShadingType").intValue();
        throw new IllegalArgumentException("Unimplemented Shading Type " + shadingType);
    }

    ShadingPaint(PDFDictionary shading) {
        shadingType = shading.getNumber("ShadingType").intValue();

        if (shadingType == 2 || shadingType == 3) {
            coords = shading.getArray("Coords").toFloats((float[]) null);
        } else {
            throw new IllegalArgumentException("Unimplemented Shading Type " + shadingType);
        }

        domain = shading.containsKey("Domain") ? shading.getArray("Domain").toFloats((float[]) null) : new float[] { 0, 1 };
        if (shading.containsKey("Extend")) {
            extendStart = shading.getArray("Extend").getBoolean(0).getValue();
            extendEnd = shading.getArray("Extend").getBoolean(1).getValue();
        } else {
            extendEnd = extendStart = false;
        }
        
        PDFObject function = shading.get("Function");
        colors = sampleColors(256, ((PDFColorSpace)shading.get("ColorSpace")).getColorSpace(), function, domain);
    }

    private static Color[] sampleColors(int n, ColorSpace space, PDFObject function, float[] domain) {
        Color[] colors = new Color[n];
        float[] t = new float[1];
        float[] out = new float[space.getNumComponents()];
        for (int i=0;i< n;i++) {
            // With n=256 and domain {0,1}, i=0 gives t=0, i=255 gives t=1 and i=128 gives 128/255,
            // about 0.502.
            t[0] = domain[0] + (domain[1] - domain[0]) * i / (float)(n-1);
            PdfFunction.getInstance(function).eval(t, out);
            // sRGB uses the three-float constructor; any other space passes all its components
            // with alpha 1.
            if (space == PDFColorSpace.SRGB) {
                colors[i] = new Color(out[0], out[1], out[2]);
            } else {    
                colors[i] = new Color(space, out, 1f);
            }
        }
        return colors;
    }

    public int getTransparency() {
        return OPAQUE;
    }

    public PaintContext createContext(ColorModel model, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        ShadingContext ctx = null;
        if (shadingType == 2) {
            ctx = new AxialContext();
        } else if (shadingType == 3) {
            ctx = new RadialContext();
        }
        ctx.renderTo(model, deviceBounds, userBounds, xform, hints);
        return ctx;
    }

    abstract class ShadingContext implements PaintContext {
        private BufferedImage image;
        private int originX, originY;

        final void renderTo(ColorModel model, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
            // When the requested model is in a different colour space from the sampled colours,
            // the image falls back to default ARGB.
            if (model.getColorSpace() != colors[0].getColorSpace()) {
                model = ColorModel.getRGBdefault();
            }

            originX = deviceBounds.x;
            originY = deviceBounds.y;
            WritableRaster raster = model.createCompatibleWritableRaster(deviceBounds.width, deviceBounds.height);
            image = new BufferedImage(model, raster, false, null);

            Graphics2D g2 = (Graphics2D)image.getGraphics();
            if (hints != null) {
                g2.setRenderingHints(hints);
            }
            // The translation comes first, so image pixel (0,0) is device point (deviceBounds.x,
            // deviceBounds.y); xform is then applied on top.
            g2.setTransform(AffineTransform.getTranslateInstance(-deviceBounds.x, -deviceBounds.y)); // start with device->user
            g2.transform(xform);                                             // now we're user->device

            paint(g2, userBounds); // g2 is now user->device
        }

        protected final float getPixelSize(Graphics2D g2) {
            AffineTransform xform = g2.getTransform();
            // Approximates one device pixel in user units. A scale of 2 on both axes gives 0.5, so
            // the paint loops advance about one pixel per step.
            return 1f / (float)Math.min(Math.abs(xform.getScaleX() + xform.getShearX()), Math.abs(xform.getScaleY() + xform.getShearY()));
        }
        
        abstract void paint(Graphics2D g2, Rectangle2D userBounds);

        public void dispose() {
            image = null;
        }

        public ColorModel getColorModel() {
            return image.getColorModel();
        }

        public Raster getRaster(int x, int y, int w, int h) {
            // Shifts device coordinates back into the image, which starts at the device origin.
            return image.getData(new Rectangle(x-originX, y-originY, w, h));
        }

    }

    class AxialContext extends ShadingContext {
        AxialContext() {
        }
        public void paint(Graphics2D g2, Rectangle2D userBounds) {
            float pixelSize = getPixelSize(g2);
            float width = (float)userBounds.getWidth(), height = (float)userBounds.getHeight();
            float dx = coords[2] - coords[0], dy = coords[3] - coords[1];
            float length = (float)Math.sqrt(dx*dx + dy*dy), angle = (float)Math.atan2(dy, dx);
            float px=0, py=0, x0 = coords[0], y0=coords[1];
            // A horizontal axis is drawn as vertical lines centred on the bounds, half-length
            // height/2+1, so they span the full height; a vertical axis is the mirror case.
            if (dy==0) {
                y0 = (float)(userBounds.getMinY() + userBounds.getMaxY()) / 2;
                py = height/2 + 1;
            } else if (dx==0) {
                x0 = (float)(userBounds.getMinX() + userBounds.getMaxX()) / 2;
                px = width/2 + 1;
            } else {
                // (-sin, cos) is perpendicular to the axis. Scaling by width+height makes each
                // line long enough to cross the bounds from any point on the axis.
                px = (float)(-(width + height) * Math.sin((double)angle));
                py = (float)((width + height) * Math.cos((double)angle));
            }
            // The stroke is two pixels wide while lines are one pixel apart, so neighbouring lines
            // overlap.
            g2.setStroke(new BasicStroke(pixelSize*2));

            // Without Extend, drawing covers only 0..length along the axis; each extend flag
            // pushes one end out by the larger bounds dimension.
            float min = (extendStart) ? -Math.max(width,height) : 0;
            float max = (extendEnd) ? Math.max(width,height) : length;

            float step = Math.max(dx / width, dy / height);
            for(float i=min;i<max;i += pixelSize) {
                // Position along the axis picks the colour. With length 100, i=50 gives cidx 0.5
                // and index (int)(0.5*255)=127; i=-20 in the extended start clamps to index 0.
                float cidx = i / length;
                if (cidx < 0f) { cidx = 0; }
                if (cidx > 1f) { cidx = 1; }
                g2.setColor(colors[(int)(cidx * (colors.length - 1))]);
                float x = x0 + (dx * i) / length;
                float y = y0 + (dy * i) / length;
                g2.draw(new Line2D.Float(x-px, y-py, x+px, y+py));
            }
        }
    }

    class RadialContext extends ShadingContext {
        RadialContext() {
        }

        public void paint(Graphics2D g2, Rectangle2D userBounds) {
            float pixelSize = getPixelSize(g2);
            // The radial parameter runs from 0 to len, the larger bounds dimension; dx, dy and dr
            // are the per-unit change of centre and radius.
            float len = (float)Math.max(userBounds.getWidth(), userBounds.getHeight());
            float dx = (coords[3] - coords[0])/len;
            float dy = (coords[4] - coords[1])/len;
            float dr = (coords[5] - coords[2])/len;

            float x0 = coords[0], y0 = coords[1];

            // extendEnd carries the circles on to twice len; cidx clamps to 1 there, so they keep
            // the end colour.
            float finish = (extendEnd) ? len*2 : len;
            // The stroke width is twice the radius change per unit of i.
            g2.setStroke(new BasicStroke(Math.abs(dr*2)));

            for(float i=0;i<=finish; i += pixelSize) {
                float cidx = i / len;
                if (cidx < 0f) { cidx = 0; }
                if (cidx > 1f) { cidx = 1; }
                g2.setColor(colors[(int)(cidx * (colors.length - 1))]);
                float cx = x0 + (dx * i);
                float cy = y0 + (dy * i);
                float r = coords[2] + (dr * i);
                Ellipse2D.Float e = new Ellipse2D.Float(cx-r, cy-r, r*2, r*2);
                // With extendStart the first circle is filled, so the area inside the start circle
                // takes the start colour.
                if (extendStart && i==0) {
                    g2.fill(e);
                } else {
                    g2.draw(e);
                }
            }
        }
    }
}
