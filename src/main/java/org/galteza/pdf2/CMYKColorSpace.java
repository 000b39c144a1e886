/*
 * Implements a four-component CMYK colour space with one shared instance. It converts to and from
 * RGB with simple subtractive formulas, and sends CIEXYZ conversions through RGB using the
 * CalibratedGraySpace helpers.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * A simple DeviceCMYK space, with none of that "spot colours" malarky
 */
public final class CMYKColorSpace extends ColorSpace {

    private static final CMYKColorSpace INSTANCE = new CMYKColorSpace();
    private CMYKColorSpace() { super(ColorSpace.TYPE_CMYK,4); }

    public static ColorSpace getInstance() {
        return INSTANCE;
    }

    /**
     * Return an opaque Color in this space.
     */
    public static Color getColor(float c, float m, float y, float k) {
        return new Color(INSTANCE, new float[] { c, m, y, k }, 1);
    }

    public float[] toRGB(float[] color) {
        float rgb[] = new float[3];
        // Each channel is one minus its ink plus black; for example c=0.5 and k=0.2 give
        // 1-(0.5*0.8+0.2)=0.4.
        rgb[0] = 1 - ((color[0] * (1-color[3])) + color[3]);
        rgb[1] = 1 - ((color[1] * (1-color[3])) + color[3]);
        rgb[2] = 1 - ((color[2] * (1-color[3])) + color[3]);
        // Inputs outside 0..1 can push results out of range, so they are clamped.
        if (rgb[0]<0) rgb[0]=0;else if (rgb[0]>1) rgb[0]=1;
        if (rgb[1]<0) rgb[1]=0;else if (rgb[1]>1) rgb[1]=1;
        if (rgb[2]<0) rgb[2]=0;else if (rgb[2]>1) rgb[2]=1;
        return rgb;
    }

    public float[] fromRGB(float[] color) {
        float cmyk[] = new float[4];
        // Black is one minus the largest RGB channel; for example (0.2,0.6,0.4) gives k=0.4.
        cmyk[3] = (color[0]>color[2]) ? (1-Math.max(color[0],color[1])) : (1-Math.max(color[2],color[1]));
        // At full black the division below would be by zero.
        if (cmyk[3] == 1) {
            cmyk[0] = cmyk[1] = cmyk[2] = 0;
        } else {
            // Ink is scaled by the part that is not black: (1-0.2-0.4)/0.6≈0.667 cyan.
            cmyk[0] = (1-color[0]-cmyk[3])/(1-cmyk[3]);
            cmyk[1] = (1-color[1]-cmyk[3])/(1-cmyk[3]);
            cmyk[2] = (1-color[2]-cmyk[3])/(1-cmyk[3]);
        }
        if (cmyk[0]<0) cmyk[0]=0;else if (cmyk[0]>1) cmyk[0]=1;
        if (cmyk[1]<0) cmyk[1]=0;else if (cmyk[1]>1) cmyk[1]=1;
        if (cmyk[2]<0) cmyk[2]=0;else if (cmyk[2]>1) cmyk[2]=1;
        if (cmyk[3]<0) cmyk[3]=0;else if (cmyk[3]>1) cmyk[3]=1;
        return cmyk;
    }

    public float[] fromCIEXYZ(float[] xyz) {
        return fromRGB(CalibratedGraySpace.xyzToRGB(xyz));
    }

    public float[] toCIEXYZ(float[] color) {
        return CalibratedGraySpace.rgbToXYZ(toRGB(color));
    }

}
