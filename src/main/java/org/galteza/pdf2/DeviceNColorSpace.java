package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galteza.util.graphics.SeparationColorSpace;

/**
 * <p>A DeviceN <code>ColorSpace</code>.</p>
 *
 * <p>A DeviceN color space specifies <i>n</i> inks, named <code>ink1</code> through
 * <code>inkn</code>. These inks are mapped
 * to a fallback <code>ColorSpace</code>, by specifying for each ink its
 * components in the fallback.</p>
 */
public class DeviceNColorSpace extends FunctionColorSpace implements SeparationColorSpace {
    private final ColorSpace fallback;
    private final String[] names;
    private transient PDFObject transform;
    private final PdfFunction converter;
    private transient Boolean additive;

    DeviceNColorSpace(String[] names, ColorSpace fallback, PDFObject transform) {
        // FunctionColorSpace sets the ColorSpace type from the ink count.
        super(names, fallback, transform);
        this.names = names;
        this.fallback = fallback;
        this.transform = transform;
        this.converter = PdfFunction.getInstance(transform);
    }

    public String getName(int component) {
        return names[component];
    }

    public int getNumComponents() {
        return names.length;
    }

    PDFObject getTransform() {
        return transform;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * transform is transient and is not written. After default deserialization it is taken again
     * from the function held by FunctionColorSpace.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        transform = getFunction();
    }

    /**
     * Return the <code>ColorSpace</code> that is used as a fallback when
     * the exact <code>ColorSpace</code> in question can't be matched.
     */
    public ColorSpace getFallbackColorSpace() {
        return fallback;
    }

    public boolean isAdditive() {
        // Additive if full intensity on every ink is brighter than no ink
        if (additive==null) {
            float[] comps = new float[getNumComponents()];
            // Index 1 of the XYZ result is Y, the luminance, taken here with every ink at zero.
            float before = (toCIEXYZ(comps))[1];
            for (int ii=0;ii<comps.length;ii++)
                comps[ii] = 1;
            float after = toCIEXYZ(comps)[1];
            additive = before < after;
        }
        return additive;
    }

    public Color getColor(float[] comps, float a) {
        // The length must match the ink count and every value must lie in [0,1], otherwise
        // IllegalArgumentException is thrown.
        if (comps.length != names.length) {
            throw new IllegalArgumentException("Comps must be "+names.length+" long");
        }
        for (int ii=0;ii<comps.length;ii++) {
            if (comps[ii] < 0 || comps[ii] > 1) 
                throw new IllegalArgumentException("Color intensity must be between 0.0 and 1.0, not "+comps[ii]);
        }
        if (a < 0 || a > 1)
            throw new IllegalArgumentException("Alpha must be between 0.0 and 1.0, not "+a);

        return new Color(this, comps, a);
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(getClass().getName()+"@"+Integer.toHexString(hashCode())+"[");
        for (int i=0;i<names.length;i++) {
            s.append(getName(i));
            s.append(i==names.length-1 ? ']' : ' ');
        }
        return s.toString();
    }
    
    /**
     * The result always has as many components as the fallback space.
     */
    public float[] toFallback(float[] comps) {
        float[] fc = new float[fallback.getNumComponents()];
        // The function may clip or rewrite its inputs, so it is given a copy.
        converter.eval(comps.clone(), fc);
        return fc;
    }

    public float[] toRGB(float[] comps) {
        return fallback.toRGB(toFallback(comps));
    }

    public float[] toCIEXYZ(float[] comps) {
        return fallback.toCIEXYZ(toFallback(comps));
    }

    /**
     * The ink-to-fallback mapping is only evaluated forwards, so no conversion into this space is
     * offered.
     */
    public float[] fromRGB(float rgb[]) {
        throw new UnsupportedOperationException("Can't convert from RGB to Device"+ getNumComponents());
    }

    public float[] fromCIEXYZ(float[] comps) {
        throw new UnsupportedOperationException("Can't convert from CIEXYZ to Device"+ getNumComponents());
    }

    @Override
    public boolean equals(Object o) {
        if (o==this)
            return true;
        if (o instanceof DeviceNColorSpace) {
            DeviceNColorSpace that = (DeviceNColorSpace)o;
            return Arrays.equals(this.names, that.names) &&
                    this.fallback.equals(that.fallback) &&
                    this.converter.equals(that.converter);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // converter is left out of the hash, but equal objects still share names and fallback, so
        // hashes agree. The XOR also ignores ink order.
        int val = fallback.hashCode();
        for (int ii=0;ii<names.length;ii++)
            val ^= (names[ii] != null) ? names[ii].hashCode() : 0;
        return val;
    }

    /**
     * Return true if the ink is one of the process colorants Cyan, Magenta, Yellow or Black.
     */
    public boolean isProcessComponent(int component) {
        String name = getName(component);
        return name.equals("Cyan") || name.equals("Magenta") || name.equals("Yellow") || name.equals("Black");
    }

    /**
     * Return one ink of this space as a Separation, whose full intensity is the colour
     * this ink has alone in the fallback space.
     */
    public SpotColorSpace getComponentColorSpace(int component) {
        float[] comps = new float[getNumComponents()];
        comps[component] = 1;
        return new SpotColorSpace(getName(component), new Color(fallback, toFallback(comps), 1.0f));
    }

    public DeviceNColorSpace remap(ColorSpace cspace) {
        throw new UnsupportedOperationException("Can't remap Device-"+getNumComponents()+" ColorSpace");
    }
    
    /**
     * A class for building Separation or DeviceN color spaces
     */
    public static class Builder {
        private ColorSpace fallback;
        private List<Ink> inks;
        
        public Builder() {
            inks = new ArrayList<Builder.Ink>();
        }
        
        /**
         * Define the alternative colorspace. May only be set once.
         */
        public void setColorSpace(ColorSpace fallback) {
            if (this.fallback != null)
                throw new IllegalStateException("Fallback already set");
            this.fallback = fallback;
        }
        
        /**
         * Add an ink to this color space. This must be called once
         * for each ink in the DeviceN space, and must be called
         * after {@link #setColorSpace(ColorSpace)}
         * @param ink the name of the ink. This must be unique in this DeviceN space
         * @param comps the components to map this ink to in the fallback colorspace. The array
         * length must match the number of components in the fallback colorspace.
         * @param gamma currently must be 1.0
         */
        public void addInk(String ink, float[] comps, float gamma) {
            if (ink == null || comps == null)
                throw new NullPointerException("Ink or components are null");
            if (gamma != 1.0f)
                throw new IllegalArgumentException("Gamma must be 1 for now");
            if (this.fallback == null)
                throw new IllegalStateException("Set ColorSpace first");
            if (comps.length != this.fallback.getNumComponents())
                throw new IllegalArgumentException("Comps must be "+this.fallback.getNumComponents()+" components long");
            // Ink names must be unique. Their order of addition sets the component order of the
            // space.
            for (Ink i : inks) {
                if (i.name.equals(ink))
                    throw new IllegalArgumentException("Ink already specified");
            }
            inks.add(new Ink(ink, comps, gamma));
        }
        
        /**
         * Add the ink of a Separation to this color space, mapped to its full-intensity colour,
         * converted to the fallback colorspace if the Separation uses another one.
         */
        public void addInk(SpotColorSpace ink) {
            if (this.fallback == null)
                throw new IllegalStateException("Set ColorSpace first");
            Color full = new Color(ink.getFallbackColorSpace(), ink.toFallback(new float[] { 1 }), 1.0f);
            addInk(ink.getName(), full.getColorComponents(this.fallback, null), 1.0f);
        }

        /**
         * Create the <code>DeviceNColorSpace</code>
         */
        public DeviceNColorSpace create() {
            String[] names = new String[inks.size()];
            for (int i=0;i<names.length;i++)
                names[i] = inks.get(i).name;
            // A single ink yields a SpotColorSpace rather than a DeviceN space.
            if (names.length == 1) {
                return new SpotColorSpace(names[0], new Color(fallback, inks.get(0).components, 1.0f));
            }
            else {
                // The domain and range are pairs of 0 and 1 for every input and output, so each
                // interval is [0,1].
                float[] domain = new float[inks.size()*2];
                float[] range = new float[fallback.getNumComponents()*2];
                for (int i=1;i<domain.length;i+=2)
                    domain[i] = 1;
                for (int i=1;i<range.length;i+=2)
                    range[i] = 1;
                String function;
                try {
                    function = buildFunction();
                    return new DeviceNColorSpace(names, fallback, calculatorFunction(domain, range, function));
                }
                catch (IOException e) {
                    // The IOException is rethrown unchecked with the original as its cause.
                    throw (RuntimeException)new IllegalStateException("Unexpected exception").initCause(e);
                }
            }
        }

        /**
         * Build a PostScript calculator (type 4) function stream with the given domain and range
         * pairs and program.
         */
        private static PDFObject calculatorFunction(float[] domain, float[] range, String program) throws IOException {
            PDFStream stream = new PDFStream();
            stream.getDict().put("FunctionType", PDFNumber.valueOf(4));
            stream.getDict().put("Domain", new PDFArray(domain));
            stream.getDict().put("Range", new PDFArray(range));
            PDFStreamWriter out = new PDFStreamWriter(stream);
            out.writeBytes(program.getBytes("ISO-8859-1"));
            out.finish();
            return stream;
        }

        private String buildFunction() {
            StringBuilder s = new StringBuilder();
            s.append("{ ");
            // This builds a PostScript calculator function. For each fallback component y it
            // computes 1 - product over inks of (1 - comp[i][y] * x[i]), so inks blend
            // multiplicatively. For example, two inks with y-components 0.5 and 1.0 at tints 0.5
            // and 0 give 1 - (1 - 0.25)(1 - 0) = 0.25.
            final int srctot = inks.size()-1;
            final int dsttot = fallback.getNumComponents()-1;
            for (int y=0;y<=dsttot;y++) {
                for (int i=srctot;i>=0;i--) {
                    float comp = inks.get(i).components[y];
                    if (i==srctot) {
                        s.append("dup ");
                    }
                    else {
                        // The partial product is on top and x[srctot] is just below it, so x[i] is
                        // srctot-i+1 entries down.
                        s.append(srctot-i+1).append(" index ");
                    }
                    s.append(comp).append(" mul 1 exch sub ");
                    if (i < srctot)
                        s.append("mul ");
                }
                s.append(" 1 exch sub ");
                // Move the result below the inputs on the stack so that, after every pass, the
                // results for components 0..y sit in order beneath the untouched ink values.
                s.append(srctot+2).append(" 1 roll ");  // Move the result below the inputs on the stack
            }
            // Drop the n original inputs, leaving only the fallback components.
            for (int i=0;i<=srctot;i++) {
                s.append("pop ");
            }
            s.append("}");
            return s.toString();
        }

        /** A single ink within the Separation */
        private static class Ink {
            final float[] components;
            final float gamma;
            final String name;

            Ink(String name, float[] comps, float gamma) {
                this.name = name;
                this.components = comps;
                this.gamma = gamma;
            }
        }
    }
}
