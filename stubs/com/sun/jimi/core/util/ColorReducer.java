/*
 * Stand-in for com.sun.jimi.core.util.ColorReducer of Sun's Jimi image library, which no
 * registry serves: cuts an image down to its most used colours.
 */
package com.sun.jimi.core.util;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorReducer {

    private final int ncolors;

    /**
     * @param ncolors the most colours the image may keep (at most 256)
     * @param dither whether to dither; this stand-in maps each pixel to its nearest colour
     */
    public ColorReducer(int ncolors, boolean dither) {
        this.ncolors = Math.max(1, Math.min(256, ncolors));
    }

    /**
     * An indexed copy of the image holding its most used colours, each pixel mapped to
     * the nearest of them.
     */
    public BufferedImage getColorReducedImage(BufferedImage img) {
        final Map count = new HashMap();
        int w = img.getWidth(), h = img.getHeight();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                Integer c = new Integer(img.getRGB(x, y) & 0xffffff);
                Integer n = (Integer) count.get(c);
                count.put(c, new Integer(n == null ? 1 : n.intValue() + 1));
            }
        List colors = new ArrayList(count.keySet());
        Collections.sort(colors, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Integer) count.get(b)).compareTo((Integer) count.get(a));
            }
        });
        int n = Math.min(ncolors, colors.size());
        byte[] r = new byte[n], g = new byte[n], b = new byte[n];
        for (int i = 0; i < n; i++) {
            int c = ((Integer) colors.get(i)).intValue();
            r[i] = (byte) (c >> 16);
            g[i] = (byte) (c >> 8);
            b[i] = (byte) c;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, n, r, g, b));
        Map nearest = new HashMap();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                Integer c = new Integer(img.getRGB(x, y) & 0xffffff);
                Integer best = (Integer) nearest.get(c);
                if (best == null) {
                    int cv = c.intValue(), bi = 0;
                    long bd = Long.MAX_VALUE;
                    for (int i = 0; i < n; i++) {
                        long dr = ((cv >> 16) & 255) - (r[i] & 255), dg = ((cv >> 8) & 255) - (g[i] & 255), db = (cv & 255) - (b[i] & 255);
                        long d = dr*dr + dg*dg + db*db;
                        if (d < bd) { bd = d; bi = i; }
                    }
                    best = new Integer(bi);
                    nearest.put(c, best);
                }
                out.getRaster().setSample(x, y, 0, best.intValue());
            }
        return out;
    }
}
