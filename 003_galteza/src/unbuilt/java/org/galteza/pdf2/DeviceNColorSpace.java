package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.util.Arrays;

import org.galteza.util.graphics.SeparationColorSpace;

/**
 * A class representing a group of Separation ColorSpaces, ie DeviceN
 * colorspace from the PDF or native java.
 */
public class DeviceNColorSpace extends ColorSpace implements SeparationColorSpace {

	private final ColorSpace fallback;
	private final String[] names;
	private final PDFObject tintTransform;
    private final ColorTransformer transformer;

    DeviceNColorSpace(final String[] names, final ColorSpace fallback, final PDFObject tintTransform) {
        // The ColorSpace type follows the component count, with 2 to 15 mapping to TYPE_2CLR
        // through TYPE_FCLR. Counts above 15 still report TYPE_FCLR, while getNumComponents
        // returns the real count.
        super((names.length==1) ? 0 : 
              (names.length==2) ? TYPE_2CLR : 
              (names.length==3) ? TYPE_3CLR : 
              (names.length==4) ? TYPE_4CLR : 
              (names.length==5) ? TYPE_5CLR : 
              (names.length==6) ? TYPE_6CLR : 
              (names.length==7) ? TYPE_7CLR : 
              (names.length==8) ? TYPE_8CLR : 
              (names.length==9) ? TYPE_9CLR : 
              (names.length==10) ? TYPE_ACLR : 
              (names.length==11) ? TYPE_BCLR : 
              (names.length==12) ? TYPE_CCLR : 
              (names.length==13) ? TYPE_DCLR : 
              (names.length==14) ? TYPE_ECLR : TYPE_FCLR,
              names.length);
        this.names = names;
        this.fallback = fallback;
        this.tintTransform = tintTransform;
        // The tint transform becomes a ColorTransformer once here, and that transformer is reused
        // for every conversion.
        this.transformer = ColorTransformer.of(tintTransform);
    }

    /**
     * Return the name of the component in the DeviceN.
     */
    @Override
    public String getName(final int i) {
        // i must be from 0 to getNumComponents()-1, or the array lookup throws.
        return names[i];
    }

    /**
     * Returns the number of components in the DeviceN. The name of each component
     * can be got by passing the index of the component to {@link #getName}
     */
    @Override
    public int getNumComponents() {
        return names.length;
    }

    /**
     * Return the tint transformation function for this DeviceN.
     */
	PDFObject getTintTransform() {
	    return tintTransform;
	}

    /**
     * {@inheritDoc}

     */
    public ColorSpace getFallbackColorSpace() {
        return fallback;        
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // For names Cyan and Magenta this appends "[Cyan Magenta]".
        b.append(super.toString()+"[");
        for (int i=0;i<names.length;i++) {
            b.append(getName(i));
            b.append((i==names.length-1) ? ']' : ' ');
        }
        return b.toString();
    }

	/**
	 * Transform the input color value using the DeviceN's tint transform
	 * and return the equivalent color in the fallback colorspace.
     *
	 * @param colorvalue an array of {@link #getNumComponents} floats indicating the input color.
	 * @return an array of floats indicating the color in the space returned by {@link #getFallbackColorSpace}.
	 */
	public float[] toFallback(final float[] colorvalue) {
		// The output length follows the fallback space, so two inks with an RGB fallback give
		// three values. Lab fallbacks get a further toLab pass.
		final float[] fallbackValue = new float[fallback.getNumComponents()];
	    transformer.transform(colorvalue, fallbackValue);
		if (fallback instanceof LabColorSpace) {
			((LabColorSpace)fallback).toLab(fallbackValue);
		}
		return fallbackValue;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public float[] toRGB(final float[] colorvalue) {
        // Colours reach RGB only through the tint transform and then the fallback space. The
        // reverse direction throws.
        return fallback.toRGB(toFallback(colorvalue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float[] toCIEXYZ(final float[] colorvalue) {
        return fallback.toCIEXYZ(toFallback(colorvalue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float[] fromRGB(final float[] rgbvalue) {
        throw new UnsupportedOperationException("Can't convert from RGB to Device" + getNumComponents());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public float[] fromCIEXYZ(final float[] xyzvalue) {
        throw new UnsupportedOperationException("Can't convert from CIEXYZ to Device" + getNumComponents());
    }
    
    /**
     * Returns true if this ColorSpace is equal to <code>obj</code>.
     */
    @Override
    public boolean equals(final Object obj) {
    	if (obj == this) {
    		return true;
    	} else if (obj instanceof DeviceNColorSpace) {
    		final DeviceNColorSpace that = (DeviceNColorSpace)obj;
    		// Name order matters here, and the tint transforms are compared through their
    		// ColorTransformer.
    		return Arrays.equals(this.names, that.names) && this.fallback.equals(that.fallback) 
    				&& this.transformer.equals(that.transformer);
    	} else {
    		return false;
    	}
    }

    /**
     * Returns a hashcode for this ColorSpace.
     */
    @Override
    public int hashCode() {
    	// Only the fallback and names are hashed. equals compares both, so equal spaces hash
    	// alike. XOR ignores name order, and null names count as 0.
    	int code = fallback.hashCode();
    	for (int i=0;i<names.length;i++) {
    		code ^= (names[i] == null) ? 0 : names[i].hashCode();
    	}
    	return code;
    }

    /**
     * Not supported by DeviceN colorspaces
     */
    public DeviceNColorSpace remap(final ColorSpace colorSpace) {
        throw new UnsupportedOperationException("Can't remap Device-" + getNumComponents() + " ColorSpace");
    }

}
