/*
 * Wraps a bitmap but answers getSample from a precomputed per-pixel table, and reports the given
 * colour space, component count and premultiplied flag in place of the source's.
 */
package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;

/**
 * FilterStream that returns its samples from a precomputed buffer,
 * in the specified ColorSpace.
 */
final class ReIndexStream extends FilterStream {

    final private ColorSpace space;
    final private boolean premultiplied;        
    final private int numComponents;
    final private int[][] buffer;

    ReIndexStream(BitmapStream a, ColorSpace space, boolean premultiplied, int numComponents, int[][] buffer) {
        super(a);
        this.space = space;
        this.premultiplied = premultiplied;
        this.numComponents = numComponents;
        this.buffer = buffer;
    }    
              
    @Override
    public ColorSpace getColorSpace() {
        return space;
    }
    
    @Override
    public boolean hasChannelMapping() {
        return false;
    }

    @Override
    public boolean isPrealpha() {
        return premultiplied;
    }

    @Override
    public int getNumComponents2() {
        return numComponents;
    }

    @Override
    public int getSample(int pixelNo, int channelNo) {
        // buffer is indexed by pixel number, then by channel, so it needs an entry for every pixel
        // and channel requested.
        return buffer[pixelNo][channelNo];
    }
    
    @Override
    public String toString() {
        return "{ReIndex("+source+")="+super.toString()+"}";
    }
    
}
