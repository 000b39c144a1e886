package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.pdf2.CMYKColorSpace;

/**
 * Class which reads a bitmap on-the-fly. You can either read the bitmap line-by-line,
 * using the InputStream-based read() methods provided in this class, or get the complete
 * bitmap as a raw DataBuffer using <code>getDataBuffer</code>. Most of the other methods
 * should be fairly self-explanatory.
 */
public abstract class BitmapStream extends InputStream {

    /**
     * Return the raw data in this Bitmap, or null if the bitmap is only
     * available by reading it from the stream.
     */
    public abstract DataBuffer getDataBuffer();
    
    /**
     * Return the number of components in each pixel.
     */
    public abstract int getNumComponents2();

    /**
     * Return the number of channels in each pixel of the data: 1 if the
     * bitmap is indexed, otherwise the number of components.
     */
    public int getChannelCount() {
        // Indexed data holds one palette index per pixel, whatever the colour space's component
        // count.
        return isIndexed() ? 1 : getNumComponents2();
    }

    /**
     * Return the number of bits per component.
     */
    public abstract int getBitsPerComponent();
    
    /**
     * Return the width of the image
     */
    public abstract int getWidth();

    /**
     * Return the height of the image
     */
    public abstract int getHeight();
    
    /**
     * Return the rowStride of the image
     */
    public abstract int getRowStride();
    
    /**
     * Return true if there is an alpha channel in the stream
     */
    public abstract boolean hasAlpha();            
    
    /**
     * Return true if the alpha is premultiplied.
     */
    public abstract boolean isPrealpha();
    
    /**
     * Return true if the bitmap is indexed into the colorspace.
     */
    public abstract boolean isIndexed();
    
    /**
     * Return the highest index value (inclusive), used when the bitmap is indexed.
     */
    public abstract int getIndexHigh();
    
    /**
     * Return a sample pixel from the input.
     * 
     * @param pixelNo The number of the pixel, in the range <code>0..((getWidth()*getHeight())-1)</code>
     * @param channelNo The number of the colour channel.
     * The alpha component is (if it exists) always the LAST channel.
     */
    public abstract int getSample(int pixelNo, int channelNo);

    /**
     * Return a Color object representing the specified pixel, including
     * its alpha if the bitmap has an alpha channel.
     * 
     * @param pixelNo The number of the pixel, in the range <code>0..((getWidth()*getHeight())-1)</code>
     */
    public final Color getPixelColor(int pixelNo) {
        ColorSpace space = getColorSpace();
        float[] cpv = new float[space.getNumComponents()];
        for (int i=0;i<cpv.length;i++) {
            // Samples are divided by 255, so they are taken as 8-bit values: 128 gives about
            // 0.502.
            cpv[i] = (float)getSample(pixelNo,i) / 255f;
        }
        // Alpha is read from the channel just after the colour components, matching the rule that
        // alpha is always last.
        float alpha = hasAlpha() ? ((float)getSample(pixelNo,cpv.length) / 255f) : 1f;
        return new Color(space, cpv, alpha);
    }
    
    /**
     * Return the ColorSpace.
     */ 
    public abstract ColorSpace getColorSpace();

    /**
     * Return the next byte from the stream
     * 
     * @return the next byte from the stream, as an unsigned integer in the 
     * range 0 .. 255, or -1 when there are no more bytes to read
     */
    @Override
    public abstract int read() throws IOException;

    /**
     * These are redeclared abstract so every subclass has to supply its own versions rather than
     * inherit InputStream's.
     */
    @Override
    public abstract int read(byte[] buf, int off, int len) throws IOException;
    @Override
    public abstract void close() throws IOException;
    @Override
    public abstract boolean markSupported();
    @Override
    public abstract void mark(int readlimit);
    @Override
    public abstract void reset() throws IOException;
    @Override
    public abstract long skip(long n) throws IOException;
    @Override
    public abstract int available() throws IOException;
    
    /**
     * Return a BufferedImage representation of this Bitmap.
     */
    public BufferedImage toBufferedImage() throws IOException {
        // Built in the stream's own colour space.
        return getBufferedImage(getColorSpace());
    }
        
    protected abstract BufferedImage getBufferedImage(ColorSpace colorSpace) throws IOException;
    
        
    @Override
    public String toString() {
        // A compact summary; "stream" means getDataBuffer returned null and the data can only be
        // read sequentially.
        return "{w="+getWidth()+
               " h="+getHeight()+
               " numc="+getNumComponents2()+
               " bpc="+getBitsPerComponent()+
               (isIndexed() ? " ix"+getIndexHigh() : "")+
               (hasAlpha() ? (isPrealpha() ? " prealpha" : " stdalpha") : "")+" "+
               ((getColorSpace().isCS_sRGB()) ? "sRGB" : ((getColorSpace() == CMYKColorSpace.getInstance()) ? "devCMYK" : (getColorSpace().getNumComponents()+"color")))+
               " rs="+getRowStride()+
               (getDataBuffer() == null ? " stream" : " array")+"}";
    }
    
}
