package org.galteza.pdf2;

/**
 * Converts colour components to RGB. The method, toRGB(int[] in, int[] out), is the one of
 * the public org.galteza.pdf2.bitmap.ColorConverter, so the bitmap classes can use these
 * ColorSpaces the same way.
 */
interface ColorConverter extends org.galteza.pdf2.bitmap.ColorConverter {

}
