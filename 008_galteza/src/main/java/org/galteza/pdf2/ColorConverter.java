package org.galteza.pdf2;

/**
 * Converts colour components to RGB.
 */
interface ColorConverter {

    /**
     * Returns an int array of RGB values for the components in in.
     */
    public int[] toRGB(int[] out, int[] in);

}
