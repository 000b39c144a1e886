/*
 * Paints PDF shading patterns through Java2D. The constructor reads a shading dictionary, and for
 * mesh types 4 to 7 it decodes the packed vertex stream into a flat array of color-interpolated
 * triangles, cutting Coons and tensor patches into a grid first. createContext picks a
 * PaintContext by shading type (function-based, axial, radial or mesh), or falls back to solid
 * gray. The inherited getRaster maps each device pixel back through the inverse transform, asks
 * the subclass for a parameter or a color, and writes an opaque pixel, the Background color or an
 * alpha of 0. When a Function is present, parameters become colors through 256-entry tables that
 * are built once per target color space and cached under synchronization.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galteza.util.BitStreamInputStream;

/**
 * A Paint that renders PDF shading patterns.
 */
class ShadingPaint implements Paint {
    /**
     * Maps a target color space to its 256-row table of 0 to 255 components. buildLookup creates
     * the map lazily and reads and writes it only while holding this paint's lock.
     */
    private Map<ColorSpace, int[][]> lookupCache;
    private final int shadingType;
    /**
     * Set when a mesh vertex color or a computed RGB lookup color gets a checkColor result of 2,
     * or when building the RGB lookup throws. isValid reports its negation.
     */
    private boolean failed;
    private final PDFDictionary dict;
    /**
     * The color space after cs.fixColorSpace has run. It supplies the component count and
     * checkColor, while colorSpace is the AWT form used for all conversions.
     */
    private ColorSpace2 colorSpaceObject;
    private final ColorSpace colorSpace;
    /**
     * Triangles decoded from a mesh stream of type 4 to 7. The field is null for other types, and
     * createContext builds a MeshContext only when it is non-null.
     */
    private Triangle[] patches;    
    /**
     * A copy of the caller's transform with the pattern matrix concatenated. It stays null when no
     * transform is passed, and createContext then uses the xform it receives as is.
     */
    private AffineTransform matrix;
    private Rectangle2D bbox;

    /**
     * Parses everything up front. A malformed or truncated mesh stream makes decodeSample throw,
     * and that IOException leaves the constructor, so no half-built paint is returned.
     */
    ShadingPaint(PDFDictionary dict, PDFArray matrix, ColorSpaceResolver cs, AffineTransform at) throws IOException {
        this.shadingType = dict.getNumber("ShadingType").intValue();
        this.dict = dict;
        if (dict.has("BBox"))
            this.bbox = dict.getArray("BBox").toRectangle();
        colorSpaceObject = dict.getColorSpace("ColorSpace");
        colorSpaceObject = cs.fixColorSpace(colorSpaceObject);
        colorSpace = colorSpaceObject.getColorSpace();
        // The transform is copied before concatenating so the caller's AffineTransform is not
        // modified.
        if (at != null) {
            this.matrix = new AffineTransform(at);
            if (matrix != null)
                this.matrix.concatenate(matrix.toAffineTransform());
        }
        // Unknown types only log a warning. Construction continues, and such a paint ends up
        // painting solid gray because no context matches and no patches are built.
        if (shadingType < 1 || shadingType > 7) {
            PDF.LOGGER.warning("RG1", "Unknown shading type "+shadingType, dict.getLocation());
        }
        // Vertex data is read only when the dictionary is a stream.
        if (dict instanceof PdfStream) {
            PdfStream stream = (PdfStream)dict;
            // Decode holds x and y ranges first, then one min/max pair per color component. With 3
            // components, entries 4 to 9 hold the color ranges.
            PDFArray decode = dict.getArray("Decode");
            float xMin = decode.getNumber(0).floatValue();
            float xMax = decode.getNumber(1).floatValue();
            float yMin = decode.getNumber(2).floatValue();
            float yMax = decode.getNumber(3).floatValue();
            int colorComponents = colorSpaceObject.getNumComponents();
            // With a Function, each vertex carries one parametric value instead of a full color,
            // so only one decode pair is read and each vertex gets a single component.
            if (dict.has("Function"))
                colorComponents = 1;
            float[] compMin = new float[colorComponents];
            float[] compMax = new float[colorComponents];
            for (int i = 0; i < colorComponents; i++) {
                compMin[i] = decode.getNumber(4 + i * 2).floatValue();
                compMax[i] = decode.getNumber(5 + i * 2).floatValue();
            } 
            InputStream in = null;
            try {
                int bitsPerCoordinate = dict.getNumber(
                        "BitsPerCoordinate").intValue();
                int bitsPerComponent = dict.getNumber("BitsPerComponent").intValue();
                // Type 5 lattices carry no flags, so the width is 0 and BitsPerFlag is not looked
                // up.
                int bitsPerFlag = (shadingType == 5) ? 0 : dict.getNumber("BitsPerFlag").intValue();

                in = stream.getInputStream();
                BitStreamInputStream bis = new BitStreamInputStream(in);
                // Type 4 free-form triangles: each vertex record starts with a flag. The loop
                // below treats a negative read as the end of data.
                if (shadingType == 4) {
                    List patchList = new ArrayList();
                    float[] coords = new float[6];
                    float[][] colors = null;
                    int flag;
                    while ((flag = bis.readbits(bitsPerFlag)) >= 0) {
                        // Flag 0 starts a new triangle. Its first two vertices are read here, and
                        // the third is read after the branch like the vertex of any other record.
                        // After each of these two vertices, the stream is aligned and the next
                        // vertex's flag is read and thrown away.
                        if (flag == 0) {
                            colors = new float[3][colorComponents];                                
                            for (int i = 0; i < 2; i++) {                            
                                coords[i*2] = decodeSample(bis.readbitslong(bitsPerCoordinate), xMin, xMax, bitsPerCoordinate); 
                                coords[i*2+1] = decodeSample(bis.readbitslong(bitsPerCoordinate), yMin, yMax, bitsPerCoordinate); 
                                for (int j = 0; j < colorComponents; j++) {
                                    colors[i][j] = Math.max(0f, Math.min(1f, decodeSample(bis.readbits(bitsPerComponent), compMin[j], compMax[j], bitsPerComponent))); 
                                }
                                // Each vertex record is padded so the next one starts where the
                                // stream position is a multiple of 8.
                                while (bis.tell() % 8 != 0)
                                    bis.readbits(1);
                                bis.readbits(bitsPerFlag);
                            }
                        }
                        else {
                            // Flag 1 builds the new triangle on the edge from the previous b to c,
                            // giving (b, c, new). Any other nonzero flag keeps a and builds (a, c,
                            // new).
                            if (flag == 1) {
                                coords[0] = coords[2];
                                coords[1] = coords[3];
                                colors[0] = colors[1];
                            }
                            coords[2] = coords[4];
                            coords[3] = coords[5];
                            colors[1] = colors[2];
                            // A new array is needed for the incoming vertex, because the previous
                            // third color array is now referenced as colors[1] and must keep its
                            // values.
                            colors[2] = new float[colorComponents];
                        }
                        coords[4] = decodeSample(bis.readbitslong(bitsPerCoordinate), xMin, xMax, bitsPerCoordinate);
                        coords[5] = decodeSample(bis.readbitslong(bitsPerCoordinate), yMin, yMax, bitsPerCoordinate);
                        for (int j = 0; j < colorComponents; j++) {
                            colors[2][j] = Math.max(0f, Math.min(1f, decodeSample(bis.readbits(bitsPerComponent), compMin[j], compMax[j], bitsPerComponent)));
                        }
                        while (bis.tell() % 8 != 0)
                            bis.readbits(1);
                        // Triangle clones its color arrays and copies the coordinates, so coords
                        // and colors can be overwritten by the next record.
                        patchList.add(new Triangle(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], colors[0], colors[1], colors[2]));
                    }
                    patches = (Triangle[])patchList.toArray(new Triangle[patchList.size()]);
                }
                else if (shadingType == 5) {
                    // The upper bound keeps i*2 and n*2 below int overflow when the row arrays
                    // grow.
                    int verticesPerRow = dict.getNumber("VerticesPerRow").intValue();
                    if (verticesPerRow < 2 || verticesPerRow > Integer.MAX_VALUE / 2)
                        throw new IOException("Invalid VerticesPerRow "+verticesPerRow+" in Type "+shadingType+" Pattern stream");
                    // Row arrays start at no more than 64 vertices and double while a row is read,
                    // so a huge VerticesPerRow does not allocate up front. For 1000 vertices per
                    // row, capacity goes 64, 128, 256, 512, then 1000.
                    int capacity = Math.min(verticesPerRow, 64);
                    // Index 0 holds the previous row and index 1 the row being read. Coordinates
                    // are stored interleaved as x,y pairs, with one color array per vertex.
                    float[][] colx = new float[2][capacity*2];
                    float[][][] colc = new float[2][capacity][colorComponents];
                    List patchList = new ArrayList();
                    
                    int rows = 0;
                    long x;
                    // Each pass reads one full row into index 1, joins it to the previous row with
                    // triangles, then swaps the two rows.
                    for (boolean done = false; !done; rows++) {
                        for (int i = 0; i < verticesPerRow; i++) {
                            // A negative coordinate read marks end of data. A row cut short is
                            // dropped, because triangles are only built when the row was
                            // completed.
                            if ((x = bis.readbitslong(bitsPerCoordinate)) < 0) {
                                done = true;
                                break;
                            }
                            // Only the arrays of the current row grow. The other pair grows the
                            // same way when it becomes current after a swap. New color slots need
                            // fresh arrays because Arrays.copyOf fills the added entries with
                            // null.
                            if (i == colc[1].length) {
                                int n = (int)Math.min((long)verticesPerRow, (long)i * 2);
                                colx[1] = Arrays.copyOf(colx[1], n*2);
                                float[][] grown = Arrays.copyOf(colc[1], n);
                                for (int k = i; k < n; k++)
                                    grown[k] = new float[colorComponents];
                                colc[1] = grown;
                            }
                            colx[1][i*2] = decodeSample(x, xMin, xMax, bitsPerCoordinate);
                            colx[1][i*2+1] = decodeSample(bis.readbitslong(bitsPerCoordinate), yMin, yMax, bitsPerCoordinate);
                            for (int j = 0; j < colorComponents; j++) {
                                colc[1][i][j] = Math.max(0f, Math.min(1f, decodeSample(bis.readbits(bitsPerComponent), compMin[j], compMax[j], bitsPerComponent)));
                            }
                            while (bis.tell() % 8 != 0)
                                bis.readbits(1);
                        }
                        
                        // Each cell between row r-1 and row r becomes two triangles: (prev i, prev
                        // i+1, cur i) and (prev i+1, cur i, cur i+1). Two rows of 3 vertices give
                        // 4 triangles.
                        if (rows > 0 && !done) {
                            for (int i = 0; i < verticesPerRow-1; i++) {
                                patchList.add(new Triangle(colx[0][i*2], colx[0][i*2+1], colx[0][i*2+2], colx[0][i*2+3], colx[1][i*2], colx[1][i*2+1], colc[0][i], colc[0][i+1], colc[1][i]));
                                patchList.add(new Triangle(colx[0][i*2+2], colx[0][i*2+3], colx[1][i*2], colx[1][i*2+1], colx[1][i*2+2], colx[1][i*2+3], colc[0][i+1], colc[1][i], colc[1][i+1]));
                            }
                        }

                        // Swapping turns the row just read into the previous row without copying.
                        // The old previous arrays are then overwritten by the next row, which is
                        // fine because every Triangle already holds its own copies.
                        float[] tmpx; 
                        tmpx = colx[0]; colx[0] = colx[1]; colx[1] = tmpx;
                        float[][] tmpc; 
                        tmpc = colc[0]; colc[0] = colc[1]; colc[1] = tmpc;
                    }
                    patches = (Triangle[])patchList.toArray(new Triangle[patchList.size()]);
                }
                else if (shadingType==6 || shadingType==7) {
                    // A patch with a nonzero edge flag takes its first edge and two corner colors
                    // from the patch before it.
                    TensorPatch prev = null;
                    List patchList = new ArrayList();
                    int edgeFlag;
                    while ((edgeFlag = bis.readbits(bitsPerFlag)) >= 0) {
                        // Room for 16 points as x,y pairs. Type 6 reads only 12 points and
                        // TensorPatch computes floats 24 to 31. With a nonzero flag, the first 4
                        // points and 2 colors come from prev, so reading starts at point 4 and
                        // color 2. For example, type 6 with flag 1 reads 8 points.
                        float[] cords = new float[32];
                        float[][] cols = new float[4][colorComponents];
                        for (int i = (edgeFlag == 0 ? 0 : 4); i < ((shadingType == 6) ? 12 : 16); i++) {
                            cords[i*2] = decodeSample(bis.readbitslong(bitsPerCoordinate), xMin, xMax, bitsPerCoordinate);
                            cords[i*2+1] = decodeSample(bis.readbitslong(bitsPerCoordinate), yMin, yMax, bitsPerCoordinate);
                        }
                        for (int i = (edgeFlag == 0 ? 0 : 2); i < 4; i++) {
                            for (int j = 0; j < colorComponents; j++) {
                                cols[i][j] = Math.max(0f, Math.min(1f, decodeSample(bis.readbits(bitsPerComponent), compMin[j], compMax[j], bitsPerComponent)));
                            }
                        }
                        (prev = new TensorPatch(shadingType, edgeFlag, prev, cords, cols)).tessellate(patchList);
                        // Each patch record is padded so the next one starts where the stream
                        // position is a multiple of 8.
                        while (bis.tell() % 8 != 0)
                            bis.readbits(1);
                    }
                    patches = (Triangle[])patchList.toArray(new Triangle[patchList.size()]);
                }
                bis.close();
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            // Vertex colors are checked only when vertices carry full colors, not a Function
            // parameter. Scanning stops at the first triangle with a checkColor result of 2.
            if (!failed && colorComponents > 1 && patches != null) {
                for (int i = 0; !failed && i < patches.length; i++)
                    failed |= patches[i].hasInvalidColor(colorSpaceObject);
            }
            
        }
        // The RGB table is built eagerly so that isValid reflects any failure before painting, and
        // the table is already cached for later RGB contexts.
        if (dict.has("Function")) {
            try {
                buildLookup(ColorSpace2.RGB, 256);
            } catch (Exception e) {
                failed = true;
            }
        }
    }

    /**
     * Return true if the shading was successfully parsed.
     */
    boolean isValid() {
        return !failed;
    }

    /**
     * Maps a raw sample linearly from 0..2^bits-1 onto min..max. With 8 bits, 0 gives min and 255
     * gives max; with range 0..1, 128 gives about 0.50196. Any value outside the raw range,
     * including a negative end-of-data read, throws EOFException, which aborts parsing of a
     * truncated record.
     */
    private float decodeSample(long val, double min, double max, int bits) throws java.io.EOFException {
        long num = ((long)1<<bits)-1;
        if (val < 0 || val > num)
            throw new java.io.EOFException("Inalid value in Type "+shadingType+" Pattern stream: !(0<="+val+"<"+num+")");
        return (float)(min + ((max-min)*val)/num);
    }

    
    public Rectangle2D getClip() {
        return bbox;
    }

    public int getTransparency() {
        return Transparency.OPAQUE;
    }


    /**
     * Returns the parameter Domain of an axial, radial or mesh shading, or 0 to 1 when absent.
     */
    private float[] getDomain() {
        float[] domain = { 0, 1 };
        // A type 1 Domain holds four numbers for x and y, which createContext reads itself, so the
        // default is kept here.
        if (shadingType != 1 && dict.has("Domain")) {
            PDFArray a = dict.getArray("Domain");
            domain[0] = a.getNumber(0).floatValue();
            domain[1] = a.getNumber(1).floatValue();
        }
        return domain;
    }

    /**
     * Builds a table of size entries mapping the shading parameter, spread evenly over Domain, to
     * 0 to 255 components in cspace. Tables are cached per color space, and synchronization guards
     * the cache.
     */
    private synchronized int[][] buildLookup(ColorSpace cspace, int size) {
        if (lookupCache == null) {
            lookupCache = new HashMap<>();
        }
        int[][] lookup = lookupCache.get(cspace);
        if (lookup == null) {
            // A checker is set only for the RGB target, and it is used to flag computed colors
            // that get a checkColor result of 2.
            ColorSpace2 usecs = (cspace == ColorSpace2.RGB) ? ColorSpace2.getRGB() : null;
            PDFObject functions = dict.get("Function");
            ColorTransformer[] funcs;
            boolean multi;
            lookup = new int[size][cspace.getNumComponents()];
            float[] input = new float[1];
            float[] domain = getDomain();
            float[] output = new float[colorSpaceObject.getNumComponents()];
            // Function is either an array of single-output functions, one per color component, or
            // one function with several outputs.
            if (multi = (functions instanceof PDFArray)) {
                PDFArray farray = (PDFArray)functions;
                funcs = new ColorTransformer[farray.size()];
                for (int i = 0; i < funcs.length; i++) {
                    funcs[i] = ColorTransformer.getInstance(farray.get(i));
                }
            }
            else
                funcs = new ColorTransformer[] {ColorTransformer.getInstance(functions) };

            // Each row's components are rounded to 0..255, so 0.5 becomes 128.
            for (int i = 0; i < size; i++) {
                // Entry i samples i/(size-1) of the way across Domain, so the first and last
                // entries hit its ends exactly.
                input[0] = domain[0] + (domain[1] - domain[0]) * (i/(float)(size-1));
                if (multi) {
                    for (int j = 0; j < funcs.length; j++) {
                        float[] in = new float[1];
                        funcs[j].transform(input, in);
                        output[j] = in[0];
                    }
                }
                else {
                    funcs[0].transform(input, output);
                }
                // Function output lies in the shading's color space, so it is converted to cspace
                // before scaling.
                float[] comps = convertColor(output, colorSpace, cspace);
                for (int j = 0; j < comps.length; j++) {
                    lookup[i][j] = (int)(comps[j] * 255 + 0.5);
                }
                if (!failed && usecs != null && usecs.checkColor(comps) == 2)
                    failed = true;
            }
            lookupCache.put(cspace, lookup);
        }
        return lookup;
    }

    /**
     * Returns the input array itself when both spaces are the same. Conversion goes through RGB
     * when either side is ColorSpace2.RGB, otherwise through CIEXYZ.
     */
    private static float[] convertColor(float[] comps, ColorSpace a, ColorSpace b) {
        if (b != a) {
            if (b == ColorSpace2.RGB) {
                comps = a.toRGB(comps);
            }
            else {
                if (a == ColorSpace2.RGB)
                    comps = b.fromRGB(comps);
                else
                    comps = b.fromCIEXYZ(a.toCIEXYZ(comps));
            }
        }
        return comps;
    }

    /**
     * Builds a fresh context per call, so each context has its own raster and the per-pixel state
     * of the paint is not shared between calls.
     */
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        // With a stored matrix, the given xform is replaced by the transform stored in the hints
        // under ShadingRenderHints.KEY_TRANSFORM, followed by matrix.
        if (matrix != null) {
            xform = new AffineTransform();
            xform.concatenate((AffineTransform)hints.get(ShadingRenderHints.KEY_TRANSFORM));
            xform.concatenate(matrix);
        }
        if (shadingType==1) {
            // A type 1 shading has its own Matrix, which is concatenated after the others so that
            // pixels map back into the function's Domain space.
            if (dict.has("Matrix"))
                xform.concatenate(dict.getArray("Matrix").toAffineTransform());
            double x0 = 0;
            double x1 = 1;
            double y0 = 0;
            double y1 = 1;
            // A type 1 Domain is [x0 x1 y0 y1], and it defaults to the unit square.
            if (dict.has("Domain")) {
                PDFArray a = dict.getArray("Domain");
                x0 = a.getNumber(0).floatValue();
                x1 = a.getNumber(1).floatValue();
                y0 = a.getNumber(2).floatValue();
                y1 = a.getNumber(3).floatValue();
            }
            return new FunctionContext(cm, deviceBounds, userBounds, xform, x0, x1, y0, y1, dict.get("Function"));
        }
        else if (shadingType==2) {
            PDFArray coords = dict.getArray("Coords");
            double x1 = coords.getNumber(0).floatValue();
            double y1 = coords.getNumber(1).floatValue();
            double x2 = coords.getNumber(2).floatValue();
            double y2 = coords.getNumber(3).floatValue();
            double t0 = 0;
            double t1 = 1;
            if (dict.has("Domain")) {
                PDFArray domain = dict.getArray("Domain");
                t0 = domain.getNumber(0).floatValue();
                t1 = domain.getNumber(1).floatValue();
            }
            // Without Extend, points beyond either end of the axis get no parameter and are drawn
            // as Background or left with alpha 0.
            boolean ext1 = false, ext2 = false;
            if (dict.has("Extend")) {
                ext1 = dict.getArray("Extend").getBoolean(0).booleanValue();
                ext2 = dict.getArray("Extend").getBoolean(1).booleanValue();
            }
            return new AxialContext(cm, deviceBounds, userBounds, xform, x1, y1, x2, y2, ext1, ext2, t0, t1);
        }
        else if (shadingType==3) {
            float t0 = 0;
            float t1 = 1;
            if (dict.has("Domain")) {
                PDFArray domain = dict.getArray("Domain");
                t0 = domain.getNumber(0).floatValue();
                t1 = domain.getNumber(1).floatValue();
            }
            boolean ext1 = false, ext2 = false;
            if (dict.has("Extend")) {
                ext1 = dict.getArray("Extend").getBoolean(0).booleanValue();
                ext2 = dict.getArray("Extend").getBoolean(1).booleanValue();
            }
            PDFArray coords = dict.getArray("Coords");
            float x1 = coords.getNumber(0).floatValue();
            float y1 = coords.getNumber(1).floatValue();
            float r1 = coords.getNumber(2).floatValue();
            float x2 = coords.getNumber(3).floatValue();
            float y2 = coords.getNumber(4).floatValue();
            float r2 = coords.getNumber(5).floatValue();
            return new RadialContext(cm, deviceBounds, userBounds, xform, x1, y1, r1, x2, y2, r2, ext1, ext2, t0, t1);
        }
        // Types 4 to 7 that decoded at least a patch array render through triangle lookup.
        if (patches != null) {
            return new MeshContext(cm, deviceBounds, userBounds, xform, patches);
        }

        // Nothing to paint with, fall back to solid gray
        return Color.gray.createContext(cm, deviceBounds, userBounds, xform, hints);
    }
    
    /**
     * Format the color components as a hex string
     */
    private static String toHex(float[] comps) {
        // For example, [1, 0, 0.5] gives "#ff0080". Each component is clamped to 0..255 and padded
        // to two hex digits.
        StringBuilder ret = new StringBuilder();
        ret.append("#");
        for (int i = 0; i < comps.length; i++) {
            int ival = Math.max(0, Math.min(255, (int)(comps[i] * 255 + 0.5)));
            if (ival < 16)
                ret.append('0');
            ret.append(Integer.toHexString(ival));
        }
        return ret.toString();
    }
    

    /**
     * A triangle that linearly interpolates its three vertex colors. The constructor reorders the
     * vertices so that vertex 0 differs in y from the vertex it is swapped with, because
     * interpolateColor divides by dy01 and dy02. For example, a=(0,0), b=(4,0), c=(2,3) becomes
     * a=(2,3), c=(0,0), giving dy01 = dy02 = -3.
     */
    private static class Triangle {
        /**
         * Edge differences are precomputed once because contains and interpolateColor run for
         * every pixel tested.
         */
        private final float x0, x1, x2, y0, y1, y2, dy01, dy02, dy12, dx01, dx02, dx12;
        private final float[][] colors;
        private final int componentCount;
        private final float[] scratchBuffer, scratchBuffer2;
        /**
         * Per-scanline cache: the edge x positions and edge colors are recomputed only when y
         * changes. cachedTy starts as NaN, which equals nothing, so the first call always computes
         * them.
         */
        private float cacheColorx1, cacheColorx2, cachedTy = Float.NaN;

        Triangle(float xa, float ya, float xb, float yb, float xc, float yc, float[] colora, float[] colorb, float[] colorc) {
            if (ya == yb) {
                // Swap (0) and (2)
                float tmpx = xa, tmpy = ya;
                xa = xc; ya = yc;
                xc = tmpx; yc = tmpy;
                float[] tmpcol = colora;
                colora = colorc;
                colorc = tmpcol;
                colors = new float[][] { (float[])colora.clone(), (float[])colorb.clone(), (float[])colorc.clone() };
            }
            else if (ya == yc) {
                // Swap (0) and (1)
                float tmpx = xa, tmpy = ya;
                xa = xb; ya = yb;
                xb = tmpx; yb = tmpy;
                float[] tmpcol = colora;
                colora = colorb;
                colorb = tmpcol;
                colors = new float[][] { (float[])colora.clone(), (float[])colorb.clone(), (float[])colorc.clone() };
            }
            else {
                colors = new float[][] { (float[])colora.clone(), (float[])colorb.clone(), (float[])colorc.clone() };
            }
            // Every color array is cloned, so callers may reuse the arrays they passed in.
            componentCount = colors[0].length;
            scratchBuffer = new float[componentCount];
            scratchBuffer2 = new float[componentCount];
            x0 = xa; x1 = xb; x2 = xc;
            y0 = ya; y1 = yb; y2 = yc;
            dy01 = y1 - y0; dy02 = y2 - y0;
            dy12 = y2 - y1; dx01 = x1 - x0;
            dx02 = x2 - x0; dx12 = x2 - x1;
        }

        /**
         * Takes the three edge cross products and accepts a point only when all three have the
         * same strict sign. This works for either winding, and points exactly on an edge give a
         * zero product, so they are rejected.
         */
        boolean contains(float x, float y) {
            double Pa = ((y - y0) * dx01) - ((x - x0) * dy01);
            double Pb = ((y - y1) * dx12) - ((x - x1) * dy12);
            if (Pa * Pb > 0)   
                return Pb * (((y2 - y) * dx02) - ((x2 - x) * dy02)) > 0;
            return false;
        }
        
        void interpolateColor(float x, float y, float[] out) {
            if (y != cachedTy) 
            {
                // At height y, finds where the edges 0-1 and 0-2 lie and what colors they have,
                // then interpolates across between them. For v0=(0,0) color 0, v1=(-2,2) color 1
                // and v2=(2,2) color 0, at y=1 the span runs from -1 (0.5) to 1 (0), so x=0 gives
                // 0.25.
                float dy1 = (y - y0) / dy01, dy2 = (y - y0) / dy02;

                cacheColorx1 = x0 + dy1 * dx01;
                cacheColorx2 = x0 + dy2 * dx02;
                cacheColorx2 -= cacheColorx1;
                
                for (int i = 0; i < componentCount; i++) {
                    float col1 = (colors[0][i] + dy1 * (colors[1][i] - colors[0][i]));
                    float col2 = (colors[0][i] + dy2 * (colors[2][i] - colors[0][i]));
                    scratchBuffer[i] = col1; 
                    scratchBuffer2[i] = col2;
                }
                cachedTy = y;
            }
            
            // A zero-width span uses the color on edge 0-1.
            float dx = cacheColorx2 == 0 ? 0 : ((x - cacheColorx1) / cacheColorx2);
            for (int i = 0; i < componentCount; i++) { 
                out[i] = scratchBuffer[i] + dx * (scratchBuffer2[i] - scratchBuffer[i]);
            }
        }
        
        /**
         * Reports whether any vertex color gets a checkColor result of 2 in cspace.
         */
        boolean hasInvalidColor(ColorSpace2 cspace) {
            return cspace.checkColor(colors[0]) == 2 || cspace.checkColor(colors[1]) == 2 || cspace.checkColor(colors[2]) == 2;
        }

        @Override
        public String toString() {
            return "[T: p0=["+x0+" "+y0+"] p1=["+x1+" "+y1+"] p2=["+x2+" "+y2+"]"+
                    " c0="+toHex(colors[0])+" "+toHex(colors[1])+" "+toHex(colors[2])+"]";
        }
    }
    
    /**
     * A bicubic patch of 16 control points in stream order, with four corner colors. It is
     * tessellated into Triangles for MeshContext.
     */
    private final static class TensorPatch {
        private final float[] controlPoints;
        private final float[][] colorPoints;
        /**
         * Maps 4x4 grid position i*4+j to a stream point index. Row 0 is points 0, 11, 10, 9 and
         * row 3 is points 3, 4, 5, 6. Interior points 12, 15, 14 and 13 sit at (1,1), (1,2), (2,2)
         * and (2,1).
         */
        private final int[] edgeOrder = new int[] {0,11,10,9,1,12,15,8,2,13,14,7,3,4,5,6};

        TensorPatch(int shadingType, int flag, TensorPatch prev, float[] cords, float[][] cols) {
            // A nonzero flag copies the shared edge of prev into points 0 to 3 and two of its
            // corner colors into colors 0 and 1. Flag 2 copies prev points 6 to 9 and colors 2 and
            // 3. Flag 3 copies points 9 to 11, then point 0. These branches need a non-null prev.
            if (flag == 1) {
                System.arraycopy(prev.controlPoints, 6, cords, 0, 8);
                cols[0] = prev.colorPoints[1]; 
                cols[1] = prev.colorPoints[2];
            } 
            else if (flag == 2) {
                System.arraycopy(prev.controlPoints, 12, cords, 0, 8);
                cols[0] = prev.colorPoints[2]; 
                cols[1] = prev.colorPoints[3];
            }
            else if (flag == 3) {
                System.arraycopy(prev.controlPoints, 18, cords, 0, 6);
                cords[6] = prev.controlPoints[0];
                cords[7] = prev.controlPoints[1];
                cols[0] = prev.colorPoints[3]; 
                cols[1] = prev.colorPoints[0];
            }
            else if (flag != 0)
                throw new IllegalArgumentException("Invalid edge flag "+flag);

            this.controlPoints = cords;
            this.colorPoints = cols;
            // For Coons patches, the four interior points 12 to 15 are derived from boundary
            // points. The weights -4, 6, 6, -2, -2, 3, 3 and -1 sum to 9, so dividing by 9 gives
            // an affine combination, and a flat patch keeps its interior points in the same plane.
            if (shadingType==6) {
                controlPoints[24] = (-4*controlPoints[0] + 6*(controlPoints[2] + controlPoints[22]) - 2*(controlPoints[6] + controlPoints[18]) + 3*(controlPoints[8] + controlPoints[16]) - controlPoints[12])/9.0f;
                controlPoints[25] = (-4*controlPoints[1] + 6*(controlPoints[3] + controlPoints[23]) - 2*(controlPoints[7] + controlPoints[19]) + 3*(controlPoints[9] + controlPoints[17]) - controlPoints[13])/9.0f;
                controlPoints[26] = (-4*controlPoints[6] + 6*(controlPoints[4] + controlPoints[8]) - 2*(controlPoints[0] + controlPoints[12]) + 3*(controlPoints[14] + controlPoints[22]) - controlPoints[18])/9.0f;
                controlPoints[27] = (-4*controlPoints[7] + 6*(controlPoints[5] + controlPoints[9]) - 2*(controlPoints[1] + controlPoints[13]) + 3*(controlPoints[15] + controlPoints[23]) - controlPoints[19])/9.0f;
                controlPoints[28] = (-4*controlPoints[12] + 6*(controlPoints[10] + controlPoints[14]) - 2*(controlPoints[6] + controlPoints[18]) + 3*(controlPoints[4] + controlPoints[20]) - controlPoints[0])/9.0f;
                controlPoints[29] = (-4*controlPoints[13] + 6*(controlPoints[11] + controlPoints[15]) - 2*(controlPoints[7] + controlPoints[19]) + 3*(controlPoints[5] + controlPoints[21]) - controlPoints[1])/9.0f;
                controlPoints[30] = (-4*controlPoints[18] + 6*(controlPoints[16] + controlPoints[20]) - 2*(controlPoints[0] + controlPoints[12]) + 3*(controlPoints[2] + controlPoints[10]) - controlPoints[6])/9.0f;
                controlPoints[31] = (-4*controlPoints[19] + 6*(controlPoints[17] + controlPoints[21]) - 2*(controlPoints[1] + controlPoints[13]) + 3*(controlPoints[3] + controlPoints[11]) - controlPoints[7])/9.0f;
             }
        }

        /**
         * Cubic Bernstein basis. At t=0.5 the four values are 1/8, 3/8, 3/8 and 1/8.
         */
        private static float bernstein(int i, float t) {
            float alt = 1-t;
            if (i==0)
                return alt*alt*alt;
            else if(i==1)
                return alt*alt*t*3;
            else if(i==2)
                return alt*t*t*3;
            else
                return t*t*t;
        }

        /**
         * Sums all 16 grid points weighted by the basis in t for column j and in s for row i, then
         * writes x and y into out at opos and opos+1.
         */
        private void evaluateInto(float t, float s, float[] out, int opos) {
            double x = 0;
            double y = 0;
            for(int i = 3; i >= 0; i--) {
                for(int j = 3; j >= 0; j--) {
                    double b = bernstein(j, t)*bernstein(i, s);
                    x += controlPoints[edgeOrder[i*4+j]*2]*b;
                    y += controlPoints[edgeOrder[i*4+j]*2+1]*b;
                }
            }
            out[opos] = (float)x;
            out[opos+1] = (float)y;
        }

        /**
         * Bilinear blend of the corner colors. (t,s) of (0,0) gives color 0, (0,1) color 1, (1,1)
         * color 2 and (1,0) color 3.
         */
        private float[] evaluatePoint(float t, float s) {
            float[] color = new float[colorPoints[0].length];
            for(int i = 0; i < color.length; i++) {
                float value = colorPoints[0][i]*(1-t)*(1-s) +
                colorPoints[1][i]*(1-t)*s +
                colorPoints[2][i]*t*s +
                colorPoints[3][i]*t*(1-s);
                color[i] = value;
            }
            return color;
        }

        @Override
        public String toString() {
            StringBuilder ret = new StringBuilder();
            ret.append("[");
            for (int i = 0; i < controlPoints.length; i += 2)
                ret.append("P=("+controlPoints[i]+" "+controlPoints[i+1]+") ");
            for (int i = 0; i < colorPoints.length; i++) {
                ret.append("C=[");
                for (int j = 0; j < colorPoints[i].length; j++)
                    ret.append(colorPoints[i][j]+" ");
                ret.append("]");
            }
            ret.append("]");
            return ret.toString();
        }

        /**
         * Samples a steps-by-steps grid, 7 unless the ShadingTensorSteps property is set (values
         * that fail to parse are ignored), and splits each cell into two triangles. The default
         * gives 36 cells and 72 triangles.
         */
        void tessellate(List<Triangle> list) {
            int steps = 7;
            try {
                if (PDF.getPropertyManager().getProperty("ShadingTensorSteps") != null) 
                    steps = Integer.parseInt(PDF.getPropertyManager().getProperty("ShadingTensorSteps"));
            } 
            catch(Exception e) { }
            
            // Grid point (x,y) is stored at index x*steps+y, with its position at twice that
            // index.
            float[] posns = new float[steps*steps*2];
            float[][] colors = new float[steps*steps][];
            for(int x = 0; x < steps; x++) {
                for (int y = 0; y < steps; y++) {
                    float s = (float)x / (steps-1);
                    float t = (float)y / (steps-1);
                    evaluateInto(s, t, posns, (x*steps+y)*2);
                    colors[x*steps+y] = evaluatePoint(s, t);
                }
            }
            // Each cell with corners p1, p2, p3, p4 is cut along the diagonal from p1 to p3.
            for(int x = 0; x < steps-1; x++) {
                for (int y = 0; y < steps-1; y++) {
                    int p1 = x*steps + y;
                    int p2 = x*steps + y+1;
                    int p3 = (x+1)*steps + y+1;
                    int p4 = (x+1)*steps + y;
                    list.add(new Triangle(posns[p1*2], posns[p1*2+1], posns[p3*2], posns[p3*2+1], posns[p4*2], posns[p4*2+1], colors[p1], colors[p3], colors[p4]));   
                    list.add(new Triangle(posns[p1*2], posns[p1*2+1], posns[p2*2], posns[p2*2+1], posns[p3*2], posns[p3*2+1], colors[p1], colors[p2], colors[p3]));   
                }
            }
        }
    }
    

    /**
     * Base PaintContext for all shading types. As an inner class, it reads the outer paint's dict
     * and colorSpace and shares its lookup cache.
     */
    abstract class ShadingContext implements PaintContext {
        protected final ColorModel model;
        private final int[][] lookup;
        protected final AffineTransform invtransform;
        protected WritableRaster raster;
        private final float[] colorBuffer;
        protected final int[] background;

        ShadingContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform) {
            // Substitutes a byte ComponentColorModel with alpha whenever the given model is
            // missing, indexed or has no alpha. Its color space is the shading's own when the
            // model is null, RGB when indexed, and the given model's otherwise. Alpha is needed so
            // that uncovered pixels can get an alpha of 0.
            if (cm == null || cm instanceof IndexColorModel || !cm.hasAlpha()) {
                ColorSpace cs = colorSpace;
                if (cm instanceof IndexColorModel)
                    cs = ColorSpace2.RGB;
                else if (cm != null && !cm.hasAlpha())
                    cs = cm.getColorSpace();
                cm = new ComponentColorModel(cs, true, false, ComponentColorModel.TRANSLUCENT, DataBuffer.TYPE_BYTE);
            }
            this.model = cm;
            colorBuffer = new float[colorSpace.getNumComponents()];

            float[] background;
            // Background is converted from the shading space into the model's space, scaled to
            // 0..255, and given an alpha of 255. RGB [1,0,0] becomes {255,0,0,255}.
            if (dict.has("Background")) {
                PDFArray bObj = dict.getArray("Background");
                background = convertColor(bObj.toFloatArray((float[])null), ShadingPaint.this.colorSpace, cm.getColorSpace());
                this.background = new int[background.length+1];
                for (int i = 0; i < background.length; i++) {
                    this.background[i] = (int)(background[i] * 255 + 0.5);
                }
                this.background[this.background.length-1] = 255;
            }
            else {
                this.background = null;
            }
            // FunctionContext evaluates its functions per pixel, so only the other types map their
            // parameter through a cached table in the model's color space.
            if (dict.has("Function") && !(this instanceof FunctionContext)) {
                lookup = buildLookup(cm.getColorSpace(), 256);
            }
            else {
                lookup = null;
            }
            // Pixels are mapped back into shading space with the inverse. A transform that cannot
            // be inverted is wrapped and rethrown by PDFObject.wrap.
            try {
                invtransform = xform.createInverse();
            }
            catch (Exception e) {
                throw PDFObject.wrap(e);
            }
        }

        /**
         * Dropping the raster makes the next getRaster call allocate a new one.
         */
        public void dispose() {
            raster = null;
        }

        public ColorModel getColorModel() {
            return model;
        }

        public Raster getRaster(int x, int y, int w, int h) {
            // The raster is reused while tiles keep the same size, so the returned raster is only
            // valid until the next call.
            if (raster==null || w!=raster.getWidth() || h!=raster.getHeight())
                raster = model.createCompatibleWritableRaster(w, h);
            ColorSpace cs = model.getColorSpace();
            int ncomp = model.getNumColorComponents();
            // The Domain is read again for each tile so that a parameter can be normalized to a
            // table index.
            float[] domain = getDomain();
            for (int cy = 0; cy < h; cy++) {
                for (int cx = 0; cx < w; cx++) {
                    if (background != null) {
                    }
                    // Each pixel's integer device coordinate is taken back through invtransform
                    // into shading space.
                    Point2D.Float p = new Point2D.Float(x+cx, y+cy);
                    invtransform.transform(p, p);
                    float[] value = getColorValue(p.x, p.y, colorBuffer);
                    // Null means the point lies outside the shading. The pixel then gets the
                    // Background color if there is one, or an alpha of 0 with its color samples
                    // left as they are.
                    if (value == null) {
                        if (background != null)
                            raster.setPixel(cx, cy, background);
                        else 
                            raster.setSample(cx, cy, ncomp, 0);
                    }
                    else if (lookup != null) {
                        // The parameter is mapped from Domain onto 0 to 1, clamped and rounded to
                        // a table index, so 0.5 gives 128.
                        int cvalue = (int)(Math.max(0, Math.min(1, (value[0] - domain[0]) / (domain[1] - domain[0]))) * 255 + 0.5);
                        for (int i = 0; i < ncomp; i++) {
                            raster.setSample(cx, cy, i, lookup[cvalue][i]);
                        }
                        raster.setSample(cx, cy, ncomp, 255);
                    }
                    else {
                        // Without a table, the value is a full color in the shading space, which
                        // is converted, clamped to 0..1 and scaled.
                        float[] comps = convertColor(value, colorSpace, cs);
                        for (int i = 0; i < ncomp; i++) {
                            raster.setSample(cx, cy, i, (int)(Math.max(0, Math.min(1, comps[i])) * 255 + 0.5));
                        }
                        raster.setSample(cx, cy, ncomp, 255);
                    }
                }
            }
            return raster;
        }

        /**
         * Returns null outside the shading, or fills output with either a single parameter in
         * output[0] (Function shadings) or a full color in the shading space. Implementations may
         * return output itself.
         */
        protected abstract float[] getColorValue(float x, float y, float[] output);

    }

    /**
     * Axial
     */
    private class AxialContext extends ShadingContext {
        /**
         * The axis start, the Domain ends and their difference, used to map the projected position
         * to a parameter.
         */
        private final float x1,y1,t0,t1,dt;
        private final float dx;
        private final float dy;
        private final float lengthSq;
        private final boolean ext1, ext2;

        AxialContext(ColorModel cm, Rectangle db, Rectangle2D ub, AffineTransform xf, double x1, double y1, double x2, double y2, boolean ext1, boolean ext2, double t0, double t1) {
            super(cm, db, ub, xf);
            this.x1 = (float)x1;
            this.y1 = (float)y1;
            this.t0 = (float)t0;
            this.t1 = (float)t1;
            this.ext1 = ext1;
            this.ext2 = ext2;
            this.dx = (float)(x2 - x1); // (Dx, Dy) refers to the axis
            this.dy = (float)(y2 - y1);
            this.dt = (float)(t1 - t0);
            this.lengthSq = dx*dx + dy*dy;
        }

        @Override
        protected float[] getColorValue(float x, float y, float[] output) {
            // Projects the point onto the axis and divides by its squared length. For an axis from
            // (0,0) to (10,0), the point (5,3) gives 0.5, which maps to t0 + 0.5*dt.
            float t = dx * (x - x1) + dy * (y - y1);
            t /= lengthSq;
            
            // Positions beyond an end clamp to that end's Domain value when it extends, otherwise
            // become NaN.
            if (t >= 0 && t <= 1)
                t = t0 + dt*t;
            else if (t < 0)
                t = ext1 ? t0 : Float.NaN;
            else
                t = ext2 ? t1 : Float.NaN;
            
            // Only NaN fails this comparison, so a NaN parameter yields null.
            if (t == t) {
                output[0] = t;
                return output;
            }
            else {
                return null;
            }
        }
    }
    
    /**
     * Mesh shadings (types 4 to 7)
     */
    private class MeshContext extends ShadingContext {
        /**
         * Triangles are searched from last to first, so where triangles overlap, the one decoded
         * last wins.
         */
        private final Triangle[] triangles;

        MeshContext(ColorModel cm, Rectangle db, Rectangle2D ub, AffineTransform xf, Triangle[] triangles) {
            super(cm, db, ub, xf);
            this.triangles = triangles;
        }

        @Override
        protected float[] getColorValue(float x, float y, float[] output) {
            // Search triangles backwards. Overlapping at edge points, always use the newest
            for (int i = triangles.length - 1; i >= 0; i--) {
                if (triangles[i].contains(x, y)) {
                    triangles[i].interpolateColor(x, y, output);
                    return output;
                }
            }
            return null;
        }
    }
    
    /**
     * Function-based shadings 
     */
    private class FunctionContext extends ShadingContext {
        /**
         * The Domain rectangle outside which no function is evaluated.
         */
        private final float x0, x1, y0, y1;
        private int componentCount;
        private ColorTransformer[] functions;
        private boolean multiFunction;

        FunctionContext(ColorModel cm, Rectangle db, Rectangle2D ub, AffineTransform xf, double x0, double x1, double y0, double y1, PDFObject functions) {
            super(cm, db, ub, xf);
            
            this.x0 = (float)x0;
            this.x1 = (float)x1;
            this.y0 = (float)y0;
            this.y1 = (float)y1;

            // An array of functions gives one output component each, while a single function
            // reports its own output count.
            if (multiFunction = (functions instanceof PDFArray)) {
                PDFArray farray = (PDFArray)functions;
                this.functions = new ColorTransformer[farray.size()];
                for (int i = 0; i < this.functions.length; i++) {
                    this.functions[i] = ColorTransformer.getInstance(farray.get(i));
                }
                componentCount = this.functions.length;
            }
            else {
                this.functions = new ColorTransformer[] { ColorTransformer.getInstance(functions) };
                componentCount = this.functions[0].getNumOutputs();
            }
        }
        
        /**
         * Overrides the shared rendering because a type 1 shading evaluates its functions at the
         * mapped (x,y) directly, with no lookup table. Points outside the Domain rectangle are
         * painted like any uncovered pixel.
         */
        @Override
        public Raster getRaster(int x, int y, int w, int h) {
            if (raster==null || w!=raster.getWidth() || h!=raster.getHeight())
                raster = model.createCompatibleWritableRaster(w, h);
            ColorSpace cs = model.getColorSpace();
            int ncomp = model.getNumColorComponents();
            boolean useExtOut = (componentCount != 0 && ncomp != componentCount); 
            float[] input = new float[2], output = new float[ncomp];
            
            // When the model's component count differs from the function's outputs, convertColor
            // is used only to get an array in the shading's color space, and the function then
            // overwrites its contents.
            boolean useRGB = (componentCount != 0 && ncomp != componentCount); 
            
            for (int cy = 0; cy < h; cy++) {
                for (int cx = 0; cx < w; cx++) {
                    Point2D.Float p = new Point2D.Float(x+cx, y+cy);
                    invtransform.transform(p, p);
                    // Points outside the Domain rectangle get the Background color or an alpha of
                    // 0, and skip evaluation.
                    if (!(p.x >= x0 && p.x <= x1 && p.y >= y0 && p.y <= y1)) {
                        if (background != null)
                           raster.setPixel(cx, cy, background);
                        else 
                            raster.setSample(cx, cy, ncomp, 0);
                        continue;
                    }
                    input[0] = p.x;
                    input[1] = p.y;
                    // By default the single function writes into the reused output array. The
                    // multi-function path allocates a fresh value array per pixel.
                    float[] value = output;
                    if (multiFunction) {
                        value = new float[functions.length];
                        for (int i = 0; i < functions.length; i++) {
                            float[] oarray = new float[1];
                            functions[i].transform(input, oarray);
                            value[i] = oarray[0];
                        }
                    }
                    else {
                        if (useRGB) 
                            value = convertColor(output, cs, ShadingPaint.this.colorSpace);
                        functions[0].transform(input, value);
                    }
                    // The function output is in the shading space, so it is converted to the
                    // model's space and scaled to 0..255.
                    float[] comps = convertColor(value, ShadingPaint.this.colorSpace, cs);
                    for (int i = 0; i < ncomp; i++) {
                        raster.setSample(cx, cy, i, (int)(comps[i] * 255 + 0.5));
                    }
                    raster.setSample(cx, cy, ncomp, 255);
                }
            }
            return raster;
        }

        /**
         * Never reached by this class's own getRaster, so it just returns null.
         */
        @Override
        protected float[] getColorValue(float x, float y, float[] output) { return null; }
    }

    /**
     * Radial shadings
     */
    private class RadialContext extends ShadingContext {
        /**
         * The circle centers and radii, the line through the centers, and the coefficients of the
         * quadratic solved per pixel.
         */
        private final float x1, y1, r1, x2, y2, r2, t0, t1, dy, dx, c, lengthSq, r1sq, dr1r2, r2sq, pa, pxb, pyb, pc, pd;
        private final boolean ext1, ext2;
        
        RadialContext(ColorModel cm, Rectangle db, Rectangle2D ub, AffineTransform xf, float x1, float y1, float r1, float x2, float y2, float r2, boolean ext1, boolean ext2, float t0, float t1) {
            super(cm, db, ub, xf);
            
            this.x1 = x1;
            this.y1 = y1;
            this.r1 = r1;
            this.x2 = x2;
            this.y2 = y2;
            this.r2 = r2;
            this.t0 = t0;
            this.t1 = t1;
            this.ext1 = ext1;
            this.ext2 = ext2;

            // (Dy, Dx) is the normal to the line connecting (x1,y1) and (x2,y2)
            if (x2 != x1) {
                // Sets up the line through both centers as dy*x + dx*y + c = 0. Both centers
                // satisfy it. When the centers share x, the line becomes x - x1 = 0.
                this.dy = y2 - y1;
                this.dx = x1 - x2;
                this.c = -dx * y1 - dy * x1;
            }
            else {
                this.dy = 1;
                this.dx = 0;
                this.c = -x1;
            }
            
            // Squared distance between the two centers. Dividing by it puts all distances in units
            // of the center spacing.
            lengthSq = (y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1);
            
            // Various basic derived quantities
            r1sq = (r1 * r1);
            dr1r2 = (r1 * r2);
            r2sq = (r2 * r2);
            
            pxb = (x2 - x1);
            pyb = (y2 - y1);
            // pd equals (r1-r2)^2 minus lengthSq, the denominator of both roots below.
            pc = (r1 * r1 - r1 * r2);
            pd = (r1 * r1 - 2 * r1 * r2 + r2 * r2 - lengthSq);
            pa = dy * dy + dx * dx;            
        }
        
        @Override
        protected float[] getColorValue(float x, float y, float[] output) {           
            float ta, tb, t;
            // With equal centers, t is the radial distance scaled between the radii. With r1=0 and
            // r2=10, a point at distance 5 gives 0.5.
            if (pxb == 0 && pyb == 0) { // Concentric circles
                ta = tb = (((float)Math.sqrt((x-x1)*(x-x1) + (y-y1)*(y-y1))-r1) / (r2 - r1));
            }
            else {
                // (xs,ys) is the foot of the perpendicular from the point to the center line. A
                // zero component of the normal pins the matching coordinate to the first center.
                float xs = dx != 0 ? (dx * (dx * x - dy * y) - dy * c) / pa : x1;
                float ys = dy != 0 ? (dy * (-dx * x + dy * y) - dx * c) / pa : y1;
                
                // s is the foot's position along the center line, 0 at the first center and 1 at
                // the second. It divides by the x span when the line is horizontal, because the y
                // span is then 0.
                float s = dy == 0 ? (xs - x1) / pxb : (ys - y1) / pyb;
                
                // xd is the squared perpendicular distance in units of lengthSq, and sd is the
                // square of s. Together they give the point's offset from the center line in the
                // same units.
                float xd = (x - xs) * (x - xs) / lengthSq + (y - ys) * (y - ys) / lengthSq;
                float sd = s * s;
                
                // Square root of the discriminant of the quadratic in the circle parameter.
                float term1 = (float)Math.sqrt(lengthSq * (r1sq * xd + r1sq * sd - 2 * r1sq * s + r1sq - 2 * dr1r2 * xd - 2 * dr1r2 * sd + 2 * dr1r2 * s + r2sq * xd + r2sq * sd - xd * lengthSq));
                
                // ta and tb are the two roots, one for each sign of the square root.
                ta = (pc - s * lengthSq + term1) / pd;
                tb = (pc - s * lengthSq - term1) / pd;
            }
        
            // Roots outside 0..1 are pinned to the end they passed when that end extends, or else
            // made NaN.
            if (ta < 0) {
                ta = ext1 ? 0 : Float.NaN;
            }
            else if (ta > 1) {
                ta = ext2 ? 1 : Float.NaN;
            }

            // For tb, only the upper end can be pinned, and a negative tb is always dropped.
            if (tb < 0) {
                tb = Float.NaN;
            }
            else if (tb > 1 ) {
                tb = ext2 ? 1 : Float.NaN;
            }
            
            if (ta != ta && tb != tb)
                return null;
            
            // The larger root wins when both are valid, otherwise the valid one.
            t = (ta == ta) ? (tb == tb) ? Math.max(ta, tb) : ta : tb;
    
            // The parameter is mapped onto Domain, so t=0.5 with Domain 0..2 gives 1.
            output[0] = t0 + t * (t1 - t0);
            
            return output;
        }
    }
}
