/*
 * Picks a JPEG 2000 decoder at run time and supplies the colour spaces its subclasses report.
 * openDecoder copies the whole input into memory, then tries the JPXInputStreamGithub and
 * JPXInputStreamSun implementations by reflection, in that order, and falls back to
 * UnsupportedJPXInputStream. Whether each implementation can be loaded is cached in two static
 * flags shared by every caller. Subclasses expose the image size, component count, colour space
 * and baseline flag next to the decoded sample bytes. createColorSpace and getDefaultColorSpace
 * map a code or a component count to a colour space, and the private YCbCr spaces convert only
 * towards RGB.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.galteza.pdf2.bitmap.ColorConverter;

/**
 * Internal class associated with the JPX decoder - should not be used directly.
 * 
 */
abstract class JPXInputStream extends InputStream {

    public abstract boolean isBaseline();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getNumComponents();
    public abstract ColorSpace getColorSpace();

    /**
     * Each flag has three states: null means not tried yet, TRUE means the class loaded once, and
     * FALSE means it is skipped on every later call; volatile makes a value written by one thread
     * visible to the others.
     */
    private static volatile Boolean sunAvailable, githubAvailable;
    /**
     * Tries each decoder class by reflection, so a missing library only fails here. A decoder is
     * disabled for every later call only when its classes cannot be loaded; a failure while reading
     * this stream falls through to the next decoder, which reads the stream from its start.
     * The result is never null; the unsupported stream is the last resort.
     */
    static InputStream openDecoder(final InputStream in) {
        InputStream jpx = null;
        final byte[] data;
        // The input is read fully first so that each attempted decoder can be given its own fresh
        // ByteArrayInputStream over the same bytes; the caller's stream is closed once copied.
        try {
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            PDFObject.copyStream(in, buf);
            data = buf.toByteArray();
            in.close();
        } catch (final IOException e) {
            // A failure while copying returns the unsupported stream at once, without trying
            // either decoder or touching the cached flags.
            return new UnsupportedJPXInputStream();
        }
        // The Github-based decoder is tried first, so when both libraries load it is the one used.
        if (jpx==null && githubAvailable != Boolean.FALSE) {
            try {
                final Class<?> c = Class.forName("org.galteza.pdf2.JPXInputStreamGithub");
                try {
                    jpx = (JPXInputStream)c.getConstructor(InputStream.class).newInstance(new ByteArrayInputStream(data));
                    githubAvailable = Boolean.TRUE;
                } catch (final InvocationTargetException e) {
                    if (e.getCause() instanceof LinkageError) {
                        githubAvailable = Boolean.FALSE;
                    }
                }
            } catch (final Throwable t) {
                githubAvailable = Boolean.FALSE;
            }
        }
        if (jpx==null && sunAvailable != Boolean.FALSE) {
            try {
                final Class<?> c = Class.forName("org.galteza.pdf2.JPXInputStreamSun");
                try {
                    jpx = (JPXInputStream)c.getConstructor(InputStream.class).newInstance(new ByteArrayInputStream(data));
                    sunAvailable = Boolean.TRUE;
                } catch (final InvocationTargetException e) {
                    if (e.getCause() instanceof LinkageError) {
                        sunAvailable = Boolean.FALSE;
                    }
                }
            } catch (final Throwable t) {
                sunAvailable = Boolean.FALSE;
            }
        }
        if (jpx==null) {
            jpx = new UnsupportedJPXInputStream();
        }
        return jpx;
    }

    public static ColorSpace createIndexColorSpace(final ColorSpace baseSpace, final int srcSize, final byte[] rgb) {
        return new IndexedColorSpace(baseSpace, srcSize, rgb);
    }

    /**
     * Any code not listed returns null, which Metadata.getColorSpace later replaces with the
     * default for the component count.
     */
    public static ColorSpace createColorSpace(final int enumeratedSpace) {
        switch(enumeratedSpace) {
        case 1 : return lumaColorSpace;
        case 3 : return yccColorSpace;
        case 4 : return ycckColorSpace;
        case 9 : return ColorSpace.getInstance(ColorSpace.CS_PYCC);
        case 12: return CMYKColorSpace.getInstance();
        case 14: return new LabColorSpace(CalibratedRGB.whitePointD50, null, new float[] { -128,128,-128,128 });
        case 16:
        case 20: return Color.red.getColorSpace();
        case 17: return CalibratedRGB.sharedInstance();
        case 21: 
            return new org.galteza.pdf2.CalibratedColorSpace(
                CalibratedRGB.whitePointD50, null,
                new float[] {1.3460f, -0.2556f, -0.0511f,
                             -0.5446f, 1.5082f, 0.0205f,
                             0f, 0f, 1.2123f},
                new float[] {1.8f, 1.8f, 1.8f});
        }
        return null;
    }

    /**
     * Component counts other than 1, 3 and 4 give null.
     */
    public static ColorSpace getDefaultColorSpace(final int numComponents) {
        switch(numComponents) {
        case 1 : return CalibratedRGB.sharedInstance();
        case 3 : return Color.red.getColorSpace();
        case 4 : return CMYKColorSpace.getInstance();
        }
        return null;
    }

    /**
     * Uses the Alt (BT.709) conversion, while the ycc and ycck spaces below use the BT.601 one.
     */
    private static final ColorSpace lumaColorSpace = new YcbcrColorSpaceBase() {
        @Override
        public float[] toRGB(final float[] ycc) {
            final float[] rgb = new float[3];
            final float y = (ycc[0] - 16f) * 0.85882354f;
            final float u = (ycc[1] - 16f) * 0.8784314f;
            final float v = (ycc[2] - 16f) * 0.8784314f;
            return ycbcrToRgbAlt(y,u,v,rgb);
        }
        // Both lookup tables have 256 entries, so every input component must lie in 0..255.
        public int[] toRGB(final int[] ycc, final int[] rgb) {
            final int y = lumaTable[ycc[0]];
            final int u = chromaTable[ycc[1]];
            final int v = chromaTable[ycc[2]];
            return ycbcrToRgbIntAlt(y,u,v,rgb);
        }
    };

    /**
     * Passes its components straight to the conversion, with no table lookup or rescaling.
     */
    private static final ColorSpace yccColorSpace = new YcbcrColorSpaceBase() {
        @Override
        public float[] toRGB(final float[] ycc) {
            final float[] rgb = new float[3];
            return ycbcrToRgb(ycc[0],ycc[1],ycc[2],rgb);
        }
        public int[] toRGB(final int[] ycc, final int[] rgb) {
            return ycbcrToRgbInt(ycc[0],ycc[1],ycc[2],rgb);
        }
    };

    /**
     * Only the first three components are read by either toRGB, so the fourth has no effect on the
     * result.
     */
    private static final ColorSpace ycckColorSpace = new YcbcrColorSpaceBase() {
        @Override
        public float[] toRGB(final float[] ycck) {
            final float[] rgb = new float[3];
            final float y = (ycck[0] - 16f) * 0.85882354f;
            final float u = (ycck[1] - 16f) * 0.8784314f;
            final float v = (ycck[2] - 16f) * 0.8784314f;
            return ycbcrToRgb(y,u,v,rgb);
        }
        public int[] toRGB(final int[] ycc, final int[] rgb) {
            final int y = lumaTable[ycc[0]];
            final int u = chromaTable[ycc[1]];
            final int v = chromaTable[ycc[2]];
            return ycbcrToRgbInt(y,u,v,rgb);
        }
    };

    private static abstract class YcbcrColorSpaceBase extends ColorSpace implements ColorConverter {
        /**
         * Luma is clamped to 16..235 and chroma to 16..240, then stretched so both ranges start at
         * 0 and end at 255: luma 235 gives round(219/0.85882354) = 255, chroma 240 gives
         * round(224/0.8784314) = 255, and any input below 16 gives 0.
         */
        final static int[] lumaTable = new int[256];
        final static int[] chromaTable = new int[256];
        static {
            for(int i=0;i<256;i++) {
                int j = i<16?16:i>235?235:i;
                lumaTable[i] = Math.round((j-16f) / 0.85882354f);
                j = i<16?16:i>240?240:i;
                chromaTable[i] = Math.round((j-16f) / 0.8784314f);
            }
        }
        YcbcrColorSpaceBase() {
            super(ColorSpace.TYPE_YCbCr, 3);
        }
        /**
         * Goes through this space's own RGB conversion and then the sRGB-to-XYZ conversion in
         * CalibratedRGB.
         */
        public float[] toCIEXYZ(final float[] in) {
            return CalibratedRGB.srgbToXyz(toRGB(in));
        }
        /**
         * Only the direction towards RGB and XYZ is provided; fromCIEXYZ and fromRGB always throw.
         */
        public float[] fromCIEXYZ(final float[] in) {
            throw new UnsupportedOperationException();
        }
        public float[] fromRGB(final float[] rgb) {
            throw new UnsupportedOperationException();
        }
        /* BT.601 coefficients */
        static float[] ycbcrToRgb(final float y, final float utl, final float vtl, final float[] rgb) {
            // Chroma is centred on 0.5 and each channel is clamped to 0..1; for example y = u = v
            // = 0.5 gives r = 0.5 + 0.701 - 0.701 = 0.5, a mid grey.
            rgb[0] = Math.max(0f, Math.min(1f, y + 1.402f*vtl - 0.701f));
            rgb[1] = Math.max(0f, Math.min(1f, y - 0.714f*vtl - 0.344f*utl + 0.529f));
            rgb[2] = Math.max(0f, Math.min(1f, y + 1.772f*utl - 0.886f));
            return rgb;
        }
        /* BT.709 coefficients */
        static float[] ycbcrToRgbAlt(final float y, final float utl, final float vtl, final float[] rgb) {
            rgb[0] = Math.max(0f, Math.min(1f, y + 1.5748f*vtl - 0.7874f));
            rgb[1] = Math.max(0f, Math.min(1f, y - 0.4681f*vtl - 0.1872f*utl  + 0.3276f));
            rgb[2] = Math.max(0f, Math.min(1f, y + 1.8556f*utl - 0.9278f));
            return rgb;
        }
        static int[] ycbcrToRgbInt(final int y, final int u, final int v, final int[] rgb) {
            // Integer version of ycbcrToRgb with the coefficients scaled by 65536 and shifted down
            // by 16, for example 91881/65536 ≈ 1.402. For y = u = v = 128: r = 128 + 179 - 179 =
            // 128, g = 128 - (135 - 135) = 128, b = 128 + 226 - 226 = 128, so mid grey is kept.
            rgb[0] = Math.max(0, Math.min(255, y+((91881*v)>>16)-179));
            rgb[1] = Math.max(0, Math.min(255, y-(((22544*u+46793*v)>>16)-135)  ));
            rgb[2] = Math.max(0, Math.min(255, y+(116129*u>>16)-226));
            return rgb;
        }
        static int[] ycbcrToRgbIntAlt(final int y, final int u, final int v, final int[] rgb) {
            // Same scheme for the Alt coefficients, for example 103206/65536 ≈ 1.5748. For u = v =
            // 128 the terms come to 201, 83 and 237, matching the offsets, so y passes through
            // unchanged.
            rgb[0] = Math.max(0, Math.min(255, y+((103206*v)>>16)-201));
            rgb[1] = Math.max(0, Math.min(255, y-(((12268*u+30677*v)>>16)-83)  ));
            rgb[2] = Math.max(0, Math.min(255, y+(121608*u>>16)-237));
            return rgb;
        }
    }
}
