/*
 * Splits one paint into per-ink paints so each ink plane can be drawn separately from a single
 * shared PaintContext. createInkPaint hands out InkPaint objects. When one of them is asked for a
 * context, the wrapped paint's context is created lazily in the target surface's color model, any
 * spot inks it brings are registered with the surface, and the color source is asked which inks
 * are active. Each InkPaintContext pulls rasters from that shared context and reshapes them into
 * an ink-plus-coverage raster, a child view of the ink and alpha bands, a coverage-only clearing
 * raster, or an untouched placeholder. The shared context is disposed once dispose calls bring the
 * count raised by createInkPaint back to zero.
 */
package org.galteza.pdf2.dynimage;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galteza.pdf2.DeviceNColorSpace;
import org.galteza.pdf2.SpotColorSpace;

/**
 * <p>Wraps a {@link Paint} and hands out per-ink paints that each render a single channel of it.</p>
 */
class ChannelPaint implements Paint {
    /**
     * Never itself a ChannelPaint, because every constructor call unwraps one, so nesting cannot
     * build up.
     */
    private final Paint paint;
    private final ColorSource colorSource;

    /**
     * Shared by every InkPaint of this object; created by the first acquireContext and cleared by
     * the final release, so a later request builds a new one.
     */
    private PaintContext context;
    /**
     * Inks chosen by colorSource.selectInks for the current context; each InkPaintContext checks
     * membership to decide whether its ink is drawn or skipped.
     */
    private List<String> activeInks;
    /**
     * Raised once per createInkPaint call and lowered once per InkPaintContext dispose.
     */
    private int refCount;

    ChannelPaint(Paint paint, ColorSource colorSource) {
        // Unwrapping here lets equals and hashCode compare the underlying paint.
        if (paint instanceof ChannelPaint) {
            paint = ((ChannelPaint)paint).paint;
        }

        this.paint = paint;
        this.colorSource = colorSource;
    }

    /**
     * Later calls return the cached context whatever bounds, transform and hints they pass, so the
     * first InkPaint to ask fixes them for all.
     */
    private PaintContext acquireContext(Rectangle r, Rectangle2D r2d, AffineTransform a, RenderingHints h) {
        if (context == null) {
            context = createContext(colorSource.target.surface.getColorModel(), r, r2d, a, h);
            List<String> desiredInksList = new ArrayList<String>();
            // If the paint honours the requested model, every target ink is desired and no checks
            // run; otherwise each component of the model it returned is checked against the
            // target's inks.
            if (context.getColorModel() != colorSource.target.surface.getColorModel()) {
                List<String> foundInksList = new ArrayList<String>();
                ColorSpace cs = context.getColorModel().getColorSpace();
                for (int i = 0; i < cs.getNumComponents(); i++) {
                    String inkName = cs.getName(i);
                    desiredInksList.add(inkName);
                    for (String inkName2 : colorSource.target.getInks()) {
                        // Inks the target already has are marked null so they are neither reported
                        // nor added again.
                        if (inkName.equals(inkName2)) {
                            inkName = null;
                            break;
                        }
                    }
                    // All and None are never added as inks.
                    if (inkName == null || inkName.equals("All") || inkName.equals("None")) {
                        continue;
                    }
                    // Only a DeviceN space can mark a component as non-process; in any other space
                    // every unknown component counts as process and throws, so the cast further
                    // down is reached only for DeviceN spaces.
                    boolean isProcess = !(cs instanceof DeviceNColorSpace) || ((DeviceNColorSpace)cs).isProcessComponent(i);
                    if (isProcess) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Paint " + paint + " was asked for a Raster in ColorModel " +  colorSource.target.getInks() + " but returned one in [");
                        for (int j = 0; j < cs.getNumComponents(); j++) {
                            if (j > 0) {
                                msg.append(", ");
                            }
                            msg.append(cs.getName(j));
                        }
                        // The error message lists the alpha band after the components when the
                        // returned model has one.
                        if (context.getColorModel().hasAlpha()) {
                            msg.append(", \ud835\udefc");
                        }
                        msg.append("] - and \"" + inkName + "\" is a process component");
                        throw new IllegalStateException(msg.toString());
                    }
                    foundInksList.add(inkName);
                }
                for (String inkName : foundInksList) {
                    // desiredInksList holds every component in order, so the index found by name
                    // matches the color space's own component index.
                    int index = desiredInksList.indexOf(inkName);
                    SpotColorSpace scs = ((DeviceNColorSpace)context.getColorModel().getColorSpace()).getComponentColorSpace(index);
                    colorSource.target.surface.addInk(scs);
                }
            } else {
                desiredInksList.addAll(colorSource.target.getInks());
            }
            // Desired inks include those the target already knew, so the selection covers every
            // component of the context's model.
            activeInks = colorSource.selectInks("paint", desiredInksList);
        }
        return context;
    }

    private void release() {
        refCount--;
        // Only the last release disposes the shared context; nulling it lets the next
        // acquireContext build a fresh one.
        if (refCount == 0) {
            context.dispose();
            context = null;
        }
    }

    public int hashCode() {
        return paint.hashCode() ^ colorSource.hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof ChannelPaint) {
            ChannelPaint cp = (ChannelPaint) o;
            return paint.equals(cp.paint) && colorSource.equals(cp.colorSource);
        }
        return false;
    }

    /**
     * Each call adds one reference, which a later dispose of an InkPaintContext gives back.
     */
    Paint createInkPaint(final String inkName) {
        refCount++;
        return new InkPaint(inkName);
    }

    /**
     * Passes straight through, so a ChannelPaint drawn directly behaves like the wrapped paint.
     */
    public PaintContext createContext(ColorModel arg0, Rectangle arg1, Rectangle2D arg2, AffineTransform arg3, RenderingHints arg4) {
        return paint.createContext(arg0, arg1, arg2, arg3, arg4);
    }

    public int getTransparency() {
        return paint.getTransparency();
    }

    public String toString() {
        return "{ChannelPaint:" + paint + "}";
    }

    class InkPaint implements Paint {
        final String inkName;

        InkPaint(String inkName) {
            super();
            this.inkName = inkName;
        }

        public PaintContext createContext(ColorModel arg0, Rectangle arg1, Rectangle2D arg2, AffineTransform arg3, RenderingHints arg4) {
            // The caller's color model is not passed on: the shared context always uses the
            // surface's model, and arg0 only becomes this wrapper's reported model.
            PaintContext outerpc = acquireContext(arg1, arg2, arg3, arg4);
            return new InkPaintContext(outerpc, arg0, arg1, arg2, arg3, arg4);
        }

        public int getTransparency() {
            return paint.getTransparency();
        }

        class InkPaintContext implements PaintContext {
            private final PaintContext delegate;
            private final ColorModel colorModel;
            private final Rectangle bounds;
            private final Rectangle2D userBounds;
            private final AffineTransform transform;
            private final RenderingHints hints;
            private WritableRaster skipRaster, clearRaster;

            // Channel Index - the index of this channel in the raster, -3 if it is
            // to be cleared, -2 if it is skipped, or -1 while unset. We search for it
            // the first time it's needed.

            private int channelIndex = -1, allIndex = -1, alphaIndex = -1;

            InkPaintContext(PaintContext delegate, ColorModel colorModel, Rectangle bounds, Rectangle2D userBounds, AffineTransform transform, RenderingHints hints) {
                this.delegate = delegate;
                this.colorModel = colorModel;
                this.bounds = bounds;
                this.userBounds = userBounds;
                this.transform = transform;
                this.hints = hints;
            }

            public void dispose() {
                release();
            }

            public ColorModel getColorModel() {
                return colorModel;
            }

            /**
             * Synchronized because the one-time index resolution and the cached skip and clear
             * rasters are mutable state of this context.
             */
            public synchronized Raster getRaster(int x, int y, int w, int h) {
                Raster raster = delegate.getRaster(x,y,w,h);
                if (channelIndex == -1) {
                    // An ink the color source did not select sets every index to -2, so this and
                    // all later calls take the skip branch.
                    if (activeInks.contains(inkName)) {
                        ColorSpace cs = delegate.getColorModel().getColorSpace();
                        // Alpha, when present, is taken to be the last band.
                        alphaIndex = (delegate.getColorModel().hasAlpha() ? raster.getNumBands() - 1 : -1);
                        channelIndex = -3; // stays -3 if the loop doesn't find the ink
                        for (int i = 0; i < cs.getNumComponents(); i++) {
                            if (inkName.equals(cs.getName(i))) {
                                channelIndex = i;
                            } else if (cs.getName(i).equals("All")) {
                                allIndex = i;
                            }
                        }
                        if (channelIndex == -3 && allIndex != -1) {
                            // Fall back to the "All" channel
                            channelIndex = allIndex;
                        }
                    } else {
                        allIndex = alphaIndex = channelIndex = -2;
                    }
                    // Prints each index as a number, or as clear, skip or unset for -3, -2 and -1.
                    if (InkListener.DEBUG) {
                        System.out.println("## getRaster: ink=\"" + inkName + "\" channelIndex=" + (channelIndex >= 0 ? channelIndex : channelIndex == -3 ? "clear" : channelIndex == -2 ? "skip" : "unset") + " allIndex=" + (allIndex >= 0 ? allIndex : allIndex == -3 ? "clear" : allIndex == -2 ? "skip" : "unset") + " alphaIndex=" + (alphaIndex >= 0 ? alphaIndex : alphaIndex == -3 ? "clear" : alphaIndex == -2 ? "skip" : "unset"));
                    }
                }
                if (channelIndex >= 0 && (allIndex >= 0 || alphaIndex < 0)) {
                    // Combines this ink's channel with the "All" channel (plus alpha). A raster
                    // without alpha comes here with no "All" channel too, to be given the alpha band.
                    InkRaster ir = new InkRaster(w, h, Arrays.asList(new String[] { inkName, "\ud835\udefc" }), false);
                    // Without an alpha band coverage is full, 255.
                    for (int sy = 0; sy < h; sy++) {
                        for (int sx = 0; sx < w; sx++) {
                            // Without an All channel, or when the ink fell back to it, both reads
                            // hit the same band; with All 40 and ink 200 the stored value is 200,
                            // the larger of the two.
                            int val = raster.getSample(sx, sy, allIndex >= 0 ? allIndex : channelIndex);
                            val = Math.max(val, raster.getSample(sx, sy, channelIndex));
                            int a255 = alphaIndex >= 0 ? raster.getSample(sx, sy, alphaIndex) : 255;
                            ir.setSample(sx, sy, 0, val);
                            ir.setSample(sx, sy, 1, a255);
                        }
                    }
                    return ir;
                } else if (channelIndex >= 0) {
                    // Actively wants rendering in a specific channel
                    int[] bands;
                    if (alphaIndex >= 0) {
                        bands = new int[] { channelIndex, alphaIndex };
                    } else {
                        bands = new int[] { channelIndex } ;
                    }
                    // The child view shares the delegate raster's data without copying, mapping
                    // the ink band to band 0 and alpha to band 1.
                    return raster.createChild(0, 0, raster.getWidth(), raster.getHeight(), 0, 0, bands);
                } else if (channelIndex == -3) {
                    // Actively wants clearing
                    if (clearRaster == null || alphaIndex >= 0 || clearRaster.getWidth() != w || clearRaster.getHeight() != h) {
                        // The no-alpha path casts this raster to InkRaster, so the caller's color
                        // model must produce one.
                        clearRaster = getColorModel().createCompatibleWritableRaster(w, h);
                        // Coverage goes into band 1 while band 0, the ink, is left untouched. With
                        // no alpha, full coverage 255 is used and the result is kept while w and h
                        // are unchanged; with alpha, each tile's own coverage is copied anew.
                        WritableRaster r = clearRaster.createWritableChild(0, 0, w, h, 0, 0, new int[] { 1 });
                        if (alphaIndex >= 0) {
                            r.setRect(raster.createChild(0, 0, w, h, 0, 0, new int[] { alphaIndex }));
                        } else {
                            ((InkRaster)clearRaster).fillAlpha(255);
                        }
                    }
                    return clearRaster;
                } else if (channelIndex == -2) {
                    // Actively wants doing nothing (it's not actively rendered)
                    if (skipRaster == null || skipRaster.getWidth() != w || skipRaster.getHeight() != h) {
                        // Nothing is written into the skip raster; it is only reallocated when the
                        // requested size changes.
                        skipRaster = getColorModel().createCompatibleWritableRaster(w, h);
                    }
                    return skipRaster;
                } else {
                    throw new IllegalStateException("channelIndex is unset!");
                }
            }
        }
    }
}
