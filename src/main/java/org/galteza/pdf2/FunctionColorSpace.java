/*
 * Maps colors given as tint components through a PDF function into a base color space. toRGB and
 * toCIEXYZ first evaluate the function and then pass the result to the base space. The function
 * object becomes an evaluator on the first evaluation. For a single component, buildTable can
 * precompute 256 results so that later conversions read a table instead of evaluating. Conversions
 * into this space throw.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.util.Arrays;

class FunctionColorSpace extends ColorSpace {
    
    private final ColorSpace baseSpace;
    private final String[] names;
    private final PDFObject function;
    private float[][] lookupTable;
    private PdfFunction evaluator;
    
    FunctionColorSpace(String[] names, ColorSpace baseSpace, PDFObject function) {
        // The ColorSpace type follows the component count: one gives TYPE_XYZ, 2 through 14 give
        // TYPE_2CLR through TYPE_ECLR, and 15 or any other count gives TYPE_FCLR.
        super(names.length==1?TYPE_XYZ:names.length==2?TYPE_2CLR:names.length==3?TYPE_3CLR:names.length==4?TYPE_4CLR:
              names.length==5?TYPE_5CLR:names.length==6?TYPE_6CLR:names.length==7?TYPE_7CLR:names.length==8?TYPE_8CLR:
              names.length==9?TYPE_9CLR:names.length==10?TYPE_ACLR:names.length==11?TYPE_BCLR:names.length==12?TYPE_CCLR:
              names.length==13?TYPE_DCLR:names.length==14?TYPE_ECLR:TYPE_FCLR, names.length);
        this.names = names;
        this.baseSpace = baseSpace;
        this.function = function;
    }

    void buildTable() {
        if (names.length==1) {
            // This runs while lookupTable is still null, so each convert call evaluates the
            // function. Entry i holds the result for input i/255; for example, entry 128 is the
            // result for 0.50196.
            float[][] lt = new float[256][];
            for (int i=0;i< 256;i++) {
                lt[i]=convert(new float[] { i/255f });
            }
            this.lookupTable = lt;
        }
    }

    public String getName(int i) {
        return names[i];
    }
    
    public int getNumComponents() {
        return names.length;
    }

    PDFObject getFunction() {
        return function;
    }

    ColorSpace getBaseSpace() {
        return baseSpace;
    }
    
    public String toString() {
        String s = super.toString() + "[";
        for (int i=0;i< names.length;i++) {
            s += getName(i) + " ";
        }
        return s.substring(0, s.length()-1) + "]";
    }

    private float[] convert(float[] val) {
        // Only the first component is read, scaled by 255 and truncated: 0.5 gives index 127 and
        // 1.0 gives 255.
        if (lookupTable!=null && lookupTable.length==256) {
            return lookupTable[(int)(val[0]*255f)];
        }
        // The result array is sized to the base space, since the function's outputs are the base
        // space's components.
        float[] res = new float[baseSpace.getNumComponents()];
        if (evaluator == null)
            evaluator = PdfFunction.getInstance(function);
        // The function may clip or rewrite its inputs, so it is given a copy.
        evaluator.eval(val.clone(), res);
        // Lab results are normalized after evaluation, before the base space converts them.
        if (baseSpace instanceof LabColorSpace) {
            ((LabColorSpace)baseSpace).normalize(res);
        }
        return res;
    }

    public float[] toRGB(float[] val) {
        return baseSpace.toRGB(convert(val));
    }
    public float[] toCIEXYZ(float[] val) {
        return baseSpace.toCIEXYZ(convert(val));
    }

    public float[] fromRGB(float[] rgb) {
        throw new UnsupportedOperationException("Can't convert from RGB to Device" + getNumComponents());
    }
    public float[] fromCIEXYZ(float[] val) {
        throw new UnsupportedOperationException("Can't convert from CIEXYZ to Device" + getNumComponents());
    }
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof FunctionColorSpace) {
            FunctionColorSpace f = (FunctionColorSpace)o;
            // The function is compared by identity, and hashCode leaves it out, so equal objects
            // still hash alike.
            return Arrays.equals(names, f.names) && baseSpace.equals(f.baseSpace) && function == f.function;
        } else {
            return false;
        }
    }
    public int hashCode() {
        return Arrays.hashCode(names) ^ baseSpace.hashCode();
    }
}
