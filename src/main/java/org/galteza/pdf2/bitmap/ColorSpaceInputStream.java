/*
 * Converts pixel data to another color space, mainly sRGB, and moves alpha between premultiplied
 * and straight form. getInstance picks the cheapest route. It returns the input unchanged when
 * nothing differs, rewrites the palette for indexed images, and builds a per-pixel
 * ColorSpaceInputStream for gray, PracticalColorSpace or same-space input bound for sRGB. On the
 * per-pixel path, read takes in one pixel's input components at a time. It then hands back that
 * pixel's 3 or 4 output bytes over the following calls.
 */
package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * Convert n-channel data to RGB (or re-index into another ColorSpace),
 * optionally premultiplying alpha.
 */
public class ColorSpaceInputStream extends ImageFilterInputStream {

  private final static ColorSpace SRGB = Color.red.getColorSpace();

  public static ImageInputStream getInstance(ImageInputStream in, ColorSpace toSpace, boolean outputAlpha) {
    boolean inPremultiplied = in.isAlphaPremultiplied();
    boolean outPremultiplied = outputAlpha && in.isAlpha();
    boolean alphaMatch = inPremultiplied==outPremultiplied;
    boolean spaceMatch = in.getColorSpace().equals(toSpace);
    if (spaceMatch && alphaMatch)
      return in;
    // Indexed images are converted by rewriting each palette entry, so the scan data passes
    // through untouched; alpha, if present, keeps the last slot of each entry.
    if (in.isIndexed()) {
      int newlen = toSpace.getNumComponents() + (in.isAlpha() ? 1 : 0);
      final int[][] table = new int[in.getIndexSize()][newlen];
      float[] tmp = new float[in.getColorSpace().getNumComponents()];
      for (int i=0;i<table.length;i++) {
        int alpha = in.isAlpha() ? table[i][newlen-1] = in.getIndexComponent(i,tmp.length) : 0xFF;
        for (int j=0;j<tmp.length;j++) {
          tmp[j] = in.getIndexComponent(i,j) / 255f;
          // Undoes premultiplication: with alpha 128 and a stored value of 64, tmp becomes
          // 64/255*255/128 = 0.5.
          if (alpha != 0 && alpha != 255 && inPremultiplied)
            tmp[j] *= 255f/alpha;
        }
        float[] output = toSpace.isCS_sRGB() ? in.getColorSpace().toRGB(tmp) : toSpace.fromCIEXYZ(in.getColorSpace().toCIEXYZ(tmp));
        for (int j=0;j<output.length;j++) {
          // Output is scaled by alpha when premultiplied output is wanted, and by 255 otherwise.
          table[i][j] = Math.round(output[j]*(outPremultiplied ? alpha : 0xFF));
        }
      }
      final ImageInputStream xin = in;
      return new ImageFilterInputStream(in) {
        public ColorSpace getColorSpace() { return toSpace; }
        public boolean isStreamModified() { return false; }
        public boolean isAlphaPremultiplied() { return outPremultiplied; }
        public int getNumComponents() { return newlen; }
        public int getIndexComponent(int index, int component) { return table[index][component]; }
        public String toString() { return "{ReIndex("+xin+")="+super.toString()+"}"; }
      };
    }
    if (toSpace.isCS_sRGB() &&
      (in.getColorSpace() instanceof PracticalColorSpace ||
      in.getColorSpace().getType() == ColorSpace.TYPE_GRAY ||
      spaceMatch)) {
      in = EightBitInputStream.getInstance(in);
      return new ColorSpaceInputStream(in, outPremultiplied);
    }
    // Any other combination is returned unconverted.
    return in;
  }

  private final PracticalColorSpace converter;
  private final boolean inPremultiplied, outPremultiplied;
  private final int inComps, outComps;
  private final int[] colorBuf;
  private int[] rgbBuf;
  private int pos, alphaValue;

  private ColorSpaceInputStream(ImageInputStream in, boolean outPremultiplied) {
    super(in);
    ColorSpace colorSpace = in.getColorSpace();
    if (colorSpace.isCS_sRGB() || colorSpace.getType() == ColorSpace.TYPE_RGB) {
      // RGB input needs no conversion; rgbBuf then shares colorBuf, so components flow straight
      // through.
      converter = null;
    }
    else if (colorSpace instanceof PracticalColorSpace) {
      converter = (PracticalColorSpace)colorSpace;
    }
    else if (in.getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
      // Gray ColorSpace - pre-compute the RGB value of each level
      final int[][] colors = new int[256][3];
      float[] tmp = new float[1];
      for (int i=0;i<256;i++) {
        tmp[0] = i / 255f;
        float[] rgb = colorSpace.toRGB(tmp);
        colors[i][0] = Math.round(rgb[0]*255);
        colors[i][1] = Math.round(rgb[1]*255);
        colors[i][2] = Math.round(rgb[2]*255);
      }
      converter = new PracticalColorSpace() {
        public int[] toRGB(int[] in, int[] out) { System.arraycopy(colors[in[0]], 0, out, 0, 3); return out; }
      };
    }
    else {
      throw new IllegalArgumentException("Can't convert "+in.getNumComponents()+"-raster to RGB");
    }
    this.inPremultiplied = in.isAlphaPremultiplied();
    this.outPremultiplied = outPremultiplied;
    this.inComps = in.getNumComponents();
    this.outComps = in.isAlpha() ? 4 : 3;
    // Starting at outComps makes the first read fetch a pixel.
    this.pos = outComps;
    this.colorBuf = new int[inComps];
    this.rgbBuf = converter == null ? colorBuf : new int[outComps];
  }

  public int getNumComponents() {
    return outComps;
  }

  public ColorSpace getColorSpace() {
    return SRGB;
  }

  public int read() throws IOException {
    if (pos == outComps) {
      pos = 0;
      if ((colorBuf[0] = in.read()) < 0) {
        pos = outComps;
        return -1;
      }
      for (int k=1;k<inComps;k++) {
        int c = in.read();
        // A missing trailing component keeps its value from the previous pixel.
        if (c >= 0) colorBuf[k] = c;
      }
      // Alpha is taken from the last input component.
      if (outComps != 3)
        alphaValue = colorBuf[inComps-1];
      if (inPremultiplied && alphaValue != 0 && alphaValue != 255) {
        for (int i=inComps-1;i>=0;i--) {
          // Example: 64 premultiplied by alpha 128 becomes 64*255/128 = 127.
          colorBuf[i] = (colorBuf[i]*255/alphaValue)&0xFF;
        }
      }
      if (converter != null)
        rgbBuf = converter.toRGB(colorBuf,rgbBuf);
      if (outPremultiplied) {
        for (int i=0;i<3;i++) {
          rgbBuf[i] = (rgbBuf[i]*alphaValue/255)&0xFF;
        }
      }
    }
    else if (pos == 3) {
      pos ++;
      // The fourth output byte comes from alphaValue, captured before either rescaling loop
      // touched the buffers.
      return alphaValue;
    }
    return rgbBuf[pos++];
  }

  public String toString() {
    return "[RGB("+in.toString()+")="+super.toString()+"]";
  }

  public boolean isAlphaPremultiplied() {
    return outPremultiplied;
  }
}
