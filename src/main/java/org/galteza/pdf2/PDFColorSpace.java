/*
 * Maps between PDF color space objects and java.awt.color.ColorSpace instances in both directions,
 * and records which color space features a document uses. Spaces built from a ColorSpace go
 * through forColorSpace, which keeps one wrapper per ColorSpace and builds its PDF form once with
 * toPdfObject. Spaces read from a PDF are wrapped by the PDFObject constructor and turned into a
 * ColorSpace lazily, through fromPdfObject, on the first getColorSpace call. Nested spaces, such
 * as an Indexed base or a Separation or DeviceN alternate, are themselves PDFColorSpace wrappers,
 * so both directions recurse through this class. addFeatures and setProfileFeatures set flags on
 * an OutputProfile, and normalizeColorSpace maps calibrated and RGB-like ICC spaces to device RGB.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.color.ICC_ProfileRGB;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

/*
 * Register of ColorSpaces. From a given ColorSpace, you can get back the unique
 * PDFColorSpace associated with it. 
 */

final class PDFColorSpace extends PDFWrapperObject {
    
   /**
    * Package-visible sRGB space, taken from the color space of a standard AWT color.
    */
   static final ColorSpace SRGB = Color.red.getColorSpace();
   
   /**
    * A prebuilt calibrated RGB space with the D50 white point, no black point and a gamma of 2.2
    * on each channel; because it is a CalibratedColorSpace, normalizeColorSpace maps it to
    * DEVICE_RGB.
    */
   static final ColorSpace CAL_RGB = new CalibratedColorSpace(CalibratedGraySpace.WHITE_POINT_D50, null, new float[]{0.4376f, 0.215f, 0.0113f, 0.3884f, 0.7129f, 0.0807f, 0.1424f, 0.0721f, 0.7259f}, new float[]{2.2f, 2.2f, 2.2f});
   /**
    * Compared by identity throughout: only this exact instance is written as the bare name
    * DeviceRGB and counted as DeviceRGB in alternate spaces.
    */
   private final static ColorSpace DEVICE_RGB = Color.red.getColorSpace();
   /**
    * This is a CalibratedGraySpace instance. Every identity test against DEVICE_GRAY must therefore
    * come before any instanceof CalibratedGraySpace test, or it would be treated as CalGray.
    */
   private final static ColorSpace DEVICE_GRAY = CalibratedGraySpace.getInstance();
   /**
    * Like DEVICE_RGB, matched only by identity, which makes toPdfObject write it as the name
    * DeviceCMYK.
    */
   private final static ColorSpace DEVICE_CMYK = org.galteza.pdf2.CMYKColorSpace.getInstance();
   
   /**
    * Fixed at construction, either from the PDF name or from ColorSpace.getNumComponents.
    */
   private final int components;
   /**
    * Set eagerly by the ColorSpace constructor; for wrappers of parsed PDF objects it stays null
    * until getColorSpace fills it.
    */
   private ColorSpace colorSpace;
   /**
    * Shared by all threads, so it is only touched inside the synchronized forColorSpace.
    */
   private final static WeakHashMap colorSpaceCache = new WeakHashMap();
   
   /**
    * Returns the cached wrapper for this ColorSpace, creating and caching it on the first request;
    * calling this twice with DEVICE_RGB yields the same wrapper, built once by the private
    * constructor.
    */
   static synchronized PDFColorSpace forColorSpace(ColorSpace cs) {
      PDFColorSpace rc = (PDFColorSpace) colorSpaceCache.get(cs);
      if (rc==null) {
         rc = new PDFColorSpace(cs);
         colorSpaceCache.put(cs, rc);
      }
      return rc;
   }
   
   /**
    * Wraps a color space that was read from a PDF; only the component count is derived here, and
    * the ColorSpace itself is not built until getColorSpace is called.
    */
   PDFColorSpace(PDFObject obj) {
      setValue(obj);
      String cs = getColorSpaceName();
      if (cs.equals("DeviceRGB")) {
         components = 3;
      }
      else if (cs.equals("DeviceCMYK")) {
         components = 4;
      }
      else if (cs.equals("DeviceGray")) {
         components = 1;
      }
      else if (cs.equals("Indexed")) {
         // An Indexed space has a single component, the index into its lookup table, regardless of
         // how many components the base space has.
         components = 1;
      }
      else if (cs.equals("CalRGB")) {
         components = 3;
      }
      else if (cs.equals("CalGray")) {
         components = 1;
      }
      else if (cs.equals("Lab")) {
         components = 3;
      }
      else if (cs.equals("Separation")) {
         components = 1;
      }
      else if (cs.equals("DeviceN")) {
         // A DeviceN space has one component per colorant name in the array at index 1.
         components = ((PDFArray) obj).getArray(1).size();
      }
      else if (cs.equals("ICCBased")) {
         // For ICCBased, the count comes from the N entry of the profile stream's dictionary;
         // toPdfObject writes that same entry.
         components = ((PDFArray) obj).getStream(1).getDict().getNumber("N").getInt();
      }
      else {
         // Any name outside the ten listed families is rejected here, before a ColorSpace is ever
         // built.
         throw new IllegalArgumentException("Unrecognised colorspace \""+cs+"\"");
      }
      // Carries the referenceable state of the parsed object over to this wrapper.
      if (obj.isReferenceable()) makeReferenceable();
   }

   private PDFColorSpace(ColorSpace cs) {
      this.colorSpace = cs;
      this.components = cs.getNumComponents();
      // The PDF form is built once and the wrapper then made immutable, so a cached wrapper
      // returned by forColorSpace cannot be changed by later callers.
      setValue(toPdfObject(colorSpace));
      setImmutable();
      // The three device spaces are written as bare names and stay non-referenceable; every other
      // space is marked referenceable.
      if (cs != DEVICE_RGB && cs != DEVICE_CMYK && cs != DEVICE_GRAY) {
         makeReferenceable();
      }
   }
   
   /**
    * Return the <tt>ColorSpace</tt> for this PDFColorSpace
    * @return the <tt>ColorSpace</tt>
    */
   ColorSpace getColorSpace() {
      if (colorSpace==null) {
         // Any non-null DeviceColor property makes fromPdfObject replace calibrated and ICC spaces
         // with device ones; the result is cached, so later changes to the property have no effect
         // on this wrapper.
         colorSpace = fromPdfObject(getValue(), PDF.getPropertyManager().getProperty("DeviceColor")!=null);
      }
      return colorSpace;
   }
   
   /**
    * Return the number of components
    */
   int getComponents() {
      return components;
   }

   /**
    * Return the colorspace name (one of DeviceRGB, DeviceCMYK, DeviceGray, Indexed,
    * Separation, DeviceN, CalRGB, CalGray, Lab, ICCBased)
    */
   String getColorSpaceName() {
      PDFObject obj = getValue();
      PDFArray array = (obj instanceof PDFArray) ? (PDFArray) obj : null;
      PDFName name;
      if (array != null) {
         // The first element may be a PDFColorSpace wrapper around the name rather than a plain
         // PDFName, so it is unwrapped first; fromPdfObject unwraps it the same way.
         PDFObject first = array.get(0);
         name = (PDFName) (first instanceof PDFColorSpace ? ((PDFColorSpace) first).getValue() : first);
      }
      else {
         name = (PDFName) obj;
      }
      return name.getName();
   }

   /**
    * Indicate what features are being used.
    */
   void addFeatures(OutputProfile profile) {
      String type = getColorSpaceName();
      PDFColorSpace cs = this;
      if (type.equals("Indexed")) {
         profile.set(OutputProfile.Feature.ColorSpaceIndexed);
         // For Indexed, the base space is what gets classified, so Indexed over DeviceRGB sets
         // both ColorSpaceIndexed and ColorSpaceDeviceRGB.
         cs = forColorSpace(((IndexedColorSpace)getColorSpace()).getBase());
         type = cs.getColorSpaceName();
      }
      ColorSpace color = cs.getColorSpace();
      // Name checks come before the instanceof tests, because DEVICE_GRAY is a CalibratedGraySpace
      // and would otherwise be counted as CalGray.
      if (type.equals("DeviceRGB")) {
         profile.set(OutputProfile.Feature.ColorSpaceDeviceRGB);
      }
      else if (type.equals("DeviceGray")) {
         profile.set(OutputProfile.Feature.ColorSpaceDeviceGray);
      }
      else if (type.equals("DeviceCMYK")) {
         profile.set(OutputProfile.Feature.ColorSpaceDeviceCMYK);
      }
      else if (type.equals("ICCBased")) {
         profile.set(OutputProfile.Feature.ColorSpaceICC);
         // Profile details are recorded only when the resolved space is an ICC_ColorSpace, with
         // outputIntent false, so the OutputIntent-only checks do not run.
         if (color instanceof ICC_ColorSpace) {
            setProfileFeatures(profile, ((ICC_ColorSpace)color).getProfile(), false);
         }
      }
      else if (color instanceof LabColorSpace) {
         profile.set(OutputProfile.Feature.ColorSpaceLab);
      }
      else if (color instanceof CalibratedGraySpace) {
         profile.set(OutputProfile.Feature.ColorSpaceCalGray);
      }
      else if (color instanceof CalibratedColorSpace) {
         profile.set(OutputProfile.Feature.ColorSpaceCalRGB);
      }
      else if (color instanceof FunctionColorSpace) {
         // SpotColorSpace is tested inside the FunctionColorSpace branch, so Separation spaces are
         // counted as Separation and all other function spaces as DeviceN.
         if (color instanceof SpotColorSpace) {
            profile.set(OutputProfile.Feature.ColorSpaceSeparation);
            String name = ((SpotColorSpace)color).getName();
            // The three additive primaries share a single feature flag; names other than the
            // listed ones set no separation name flag.
            if (name.equals("Red") || name.equals("Green") || name.equals("Blue")) {
               profile.set(OutputProfile.Feature.RedGreenBlueSeparation);
            }
            else if (name.equals("Cyan")) {
               profile.set(OutputProfile.Feature.CyanSeparation);
            }
            else if (name.equals("Magenta")) {
               profile.set(OutputProfile.Feature.MagentaSeparation);
            }
            else if (name.equals("Yellow")) {
               profile.set(OutputProfile.Feature.YellowSeparation);
            }
            else if (name.equals("Black")) {
               profile.set(OutputProfile.Feature.BlackSeparation);
            }
         }
         else {
            profile.set(OutputProfile.Feature.ColorSpaceDeviceN);
         }
         // The alternate space is classified in the same order as toPdfObject: identity checks
         // first, then Lab, CalRGB and CalGray, with everything else counted as ICC.
         ColorSpace space = ((FunctionColorSpace) color).getBaseSpace();
         if (space == DEVICE_RGB) {
            profile.set(OutputProfile.Feature.AltColorSpaceDeviceRGB);
         }
         else if (space == DEVICE_CMYK) {
            profile.set(OutputProfile.Feature.AltColorSpaceDeviceCMYK);
         }
         else if (space == DEVICE_GRAY) {
            profile.set(OutputProfile.Feature.AltColorSpaceDeviceGray);
         }
         else if (space instanceof LabColorSpace) {
            profile.set(OutputProfile.Feature.AltColorSpaceLab);
         }
         else if (space instanceof CalibratedColorSpace) {
            profile.set(OutputProfile.Feature.AltColorSpaceCalRGB);
         }
         else if (space instanceof CalibratedGraySpace) {
            profile.set(OutputProfile.Feature.AltColorSpaceCalGray);
         }
         else {
            profile.set(OutputProfile.Feature.AltColorSpaceICC);
         }
      }
   }

   /**
    * Record the features of an ICC profile: its version and, for the profile of an
    * OutputIntent, whether it is of the wrong class or has an unusual number of components.
    */
   static void setProfileFeatures(OutputProfile profile, ICC_Profile icc, boolean outputIntent) {
      // Profiles with a major version outside 1 to 4 mark no version.
      switch (icc.getMajorVersion()) {
         case 1: profile.set(OutputProfile.Feature.ICCProfileVersion1); break;
         case 2: profile.set(OutputProfile.Feature.ICCProfileVersion2); break;
         case 3: profile.set(OutputProfile.Feature.ICCProfileVersion3); break;
         case 4: profile.set(OutputProfile.Feature.ICCProfileVersion4); break;
      }
      // The class and component checks apply only to an OutputIntent profile; a profile with, for
      // example, two components is flagged only there.
      if (outputIntent) {
         if (icc.getProfileClass() != ICC_Profile.CLASS_OUTPUT) {
            profile.set(OutputProfile.Feature.ICCProfileNotOutput);
         }
         int n = icc.getNumComponents();
         if (n != 1 && n != 3 && n != 4) {
            profile.set(OutputProfile.Feature.ICCProfileBadColorComponentCount);
         }
      }
   }

   /**
    * Given a ColorSpace, return an "equivalent" colorspace, replacing a
    * CalibratedColorSpace, or a 3-component ICC_ColorSpace whose RGB matrix
    * looks like a plain RGB one, with the device RGB colorspace.
    */
   static ColorSpace normalizeColorSpace(ColorSpace cs) {
      // Any CalibratedColorSpace is replaced, whatever its white point, gamma or matrix.
      if (cs instanceof CalibratedColorSpace) {
         return DEVICE_RGB;
      }
      else if (cs.getNumComponents() == 3 && (cs instanceof ICC_ColorSpace)) {
         ICC_Profile prof = ((ICC_ColorSpace)cs).getProfile();
         if (prof instanceof ICC_ProfileRGB) {
            float[][] matrix = ((ICC_ProfileRGB)prof).getMatrix();
            // For example, a first column of 0.44, 0.22 and 0.01 passes its two checks because
            // 0.44 is the largest; all three columns must pass in this way.
            if (matrix[0][0] > matrix[1][0] && 
                matrix[0][0] > matrix[2][0] && 
                matrix[1][1] > matrix[0][1] && 
                matrix[1][1] > matrix[2][1] && 
                matrix[2][2] > matrix[1][2] && 
                matrix[2][2] > matrix[0][2]) {
               // each diagonal entry dominates its column
               return DEVICE_RGB;
            }
         }
      }
      // Everything else, including a 3-component ICC space whose profile is not an ICC_ProfileRGB,
      // is returned unchanged.
      return cs;
   }

// ---------------------------------------------------------------------------

   private static PDFObject toPdfObject(ColorSpace cs) {
      // Identity tests must precede the type tests. DEVICE_RGB is an ICC_ColorSpace and
      // DEVICE_GRAY a CalibratedGraySpace, so either would otherwise be embedded in full.
      if (cs == DEVICE_RGB) {
         return new PDFName("DeviceRGB");
      }
      else if (cs == DEVICE_CMYK) {
         return new PDFName("DeviceCMYK");
      }
      else if (cs == DEVICE_GRAY) {
         return new PDFName("DeviceGray");
      }
      else if (cs instanceof SpotColorSpace) {
         // Written as [/Separation /name alternate tint], with the alternate going through
         // forColorSpace so it shares the cached wrapper.
         PDFArray ps = new PDFArray(4);
         ps.add(new PDFName("Separation"));
         ps.add(new PDFName(((SpotColorSpace)cs).getName()));
         PDFColorSpace alt = forColorSpace(((SpotColorSpace)cs).getBaseSpace());
         ps.add(alt);
         ps.add(((SpotColorSpace)cs).getFunction());
         return ps;
      }
      else if (cs instanceof FunctionColorSpace) {
         // Written as [/DeviceN [names] alternate tint], like a Separation with several inks.
         FunctionColorSpace fcs = (FunctionColorSpace)cs;
         // One PDF name per component, in component order, which fromPdfObject reads back into the
         // names array.
         PDFArray names = new PDFArray(fcs.getNumComponents());
         for (int i=0;i<fcs.getNumComponents();i++) {
            names.add(new PDFName(fcs.getName(i)));
         }
         PDFArray ps = new PDFArray(4);
         ps.add(new PDFName("DeviceN"));
         ps.add(names);
         ps.add(forColorSpace(fcs.getBaseSpace()));
         ps.add(fcs.getFunction());
         return ps;
      }
      else if (cs instanceof IndexedColorSpace) {
         // The lookup table bytes are written as a stream, which becomes the fourth array element;
         // fromPdfObject also accepts a string here.
         PDFStream ps = new PDFStream();
         ps.getDict().putExtra("SuggestedFilter", new PDFName("None"));
         PDFStreamWriter os = new PDFStreamWriter(ps); 
         os.writeBytes(((IndexedColorSpace)cs).getLookup());
         os.finish();
         PDFArray ps2 = new PDFArray(4);
         ps2.add(new PDFName("Indexed"));
         PDFColorSpace base = forColorSpace(((IndexedColorSpace)cs).getBase());
         ps2.add(base);
         // The PDF entry is one less than getHival(); for example, 256 is written as 255.
         // fromPdfObject passes element 2 plus one to the IndexedColorSpace constructor.
         ps2.add(new PDFNumber(((IndexedColorSpace)cs).getHival() - 1));
         ps2.add(ps);
         return ps2;
      }
      else if (cs instanceof CalibratedGraySpace) {
         float[] whitepoint = ((CalibratedGraySpace)cs).getWhitePoint();
         float gamma = ((CalibratedGraySpace)cs).getGamma();
         PDFDictionary ds = new PDFDictionary();
         // A gamma of exactly 1 is left out; fromPdfObject reads a missing Gamma back as 1.0.
         if (gamma != 1) {
            ds.put("Gamma",PDFNumber.valueOf(gamma));
         }
         ds.put("WhitePoint", new PDFArray(whitepoint));
         PDFArray ps = new PDFArray(2);
         ps.add(new PDFName("CalGray"));
         ps.add(ds);
         return ps;
      }
      else if (cs instanceof CalibratedColorSpace) {
         float[] whitepoint = ((CalibratedColorSpace)cs).getWhitePoint();
         float[] gamma = ((CalibratedColorSpace)cs).getGamma();
         float[] matrix = ((CalibratedColorSpace)cs).getMatrix();
         PDFDictionary ds = new PDFDictionary();
         // The Gamma array is omitted only when all three entries equal 1; {2.2, 2.2, 2.2} is
         // written, while Matrix and WhitePoint are always written.
         if ((gamma[0] != gamma[1]) || (gamma[0] != gamma[2]) || (gamma[0] != 1)) {
            ds.put("Gamma",new PDFArray(gamma));
         }
         ds.put("Matrix",new PDFArray(matrix));
         ds.put("WhitePoint", new PDFArray(whitepoint));
         PDFArray ps = new PDFArray(2);
         ps.add(new PDFName("CalRGB"));
         ps.add(ds);
         return ps;
      }
      else if (cs instanceof LabColorSpace) {
         float[] whitepoint = ((LabColorSpace)cs).getWhitePoint();
         float[] matrix = ((LabColorSpace)cs).getRange();
         PDFDictionary ds = new PDFDictionary();
         // Range is omitted only when it equals {-100, 100, -100, 100}, the same default that
         // fromPdfObject restores when Range is missing.
         if ((matrix[0] != -100) || (matrix[1] != 100) || (matrix[2] != -100) ||(matrix[3] != 100)) {
            ds.put("Range",new PDFArray(matrix));
         }
         ds.put("WhitePoint", new PDFArray(whitepoint));
         PDFArray ps = new PDFArray(2);
         ps.add(new PDFName("Lab"));
         ps.add(ds);
         return ps;
      }
      else if (cs instanceof ICC_ColorSpace) {
         ICC_Profile prof = ((ICC_ColorSpace)cs).getProfile();
         PDFStream ps = new PDFStream();
         // The profile bytes are copied out while holding the profile's monitor.
         synchronized(prof) {
            PDFStreamWriter os = new PDFStreamWriter(ps);
            os.writeBytes(prof.getData());
            os.finish();
         }
         // N records the component count, which the PDFObject constructor reads back for ICCBased
         // spaces.
         ps.getDict().put("N", new PDFNumber(cs.getNumComponents()));
         PDFArray ps2 = new PDFArray(2);
         ps2.add(new PDFName("ICCBased"));
         ps2.add(ps);
         return ps2;
      }
      else if (cs == ColorSpace.getInstance(ColorSpace.CS_GRAY)) { // a little shorthand
         return new PDFName("DeviceGray");
      }
      else {
         throw new IllegalArgumentException("Unrecognised ColorSpace: "+cs);
      }
   }
   
   private static ColorSpace fromPdfObject(PDFObject obj,boolean willBeRendered) {
      // A single name is a device space; any other family is an array whose first element names
      // it.
      PDFArray array = (obj instanceof PDFArray) ? (PDFArray) obj : null;
      PDFColorSpace base = null;
      PDFObject attr3 = null;
      PDFName name;
      if (array != null) {
         PDFObject first = array.get(0);
         name = (PDFName) (first instanceof PDFColorSpace ? ((PDFColorSpace) first).getValue() : first);
      }
      else {
         name = (PDFName) obj;
      }
      if (name.equals("DeviceRGB")) {
         return DEVICE_RGB;
      }
      else if (name.equals("DeviceCMYK")) {
         return DEVICE_CMYK;
      }
      else if (name.equals("DeviceGray")) {
         return DEVICE_GRAY;
      }
      else if (name.equals("Indexed")) {
         byte[] b;
         // The lookup table is the fourth element, either a string copied directly or a stream
         // that is decoded fully into memory.
         PDFObject color = array.get(3);
         if (color instanceof PDFString) {
            b = ((PDFString)color).copyBytes();
         }
         else {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            InputStream is = ((PDFStream)color).getDecodedStream();
            try {
               PDFObject.copyStream(is, os);
            } catch (IOException e) {
                // A read failure is rethrown as the exception returned by PDFObject.wrapException;
                // the stream is closed either way, and any error from close is ignored.
                throw PDFObject.wrapException(e);
            } finally {
               try {
                  is.close();
               } catch (Exception e) {}
            }
            b = os.toByteArray();
         }
         // The base must already be a PDFColorSpace wrapper; its own ColorSpace is resolved
         // recursively, so nested spaces follow the same DeviceColor setting.
         base = (PDFColorSpace)array.get(1);
         // The stored high value is incremented, so a PDF entry of 255 gives 256.
         return new IndexedColorSpace(base.getColorSpace(), array.getNumber(2).getInt() + 1, b);
      }
      else if (name.equals("CalRGB")) {
         // When the space will be rendered, the calibration dictionary is ignored and device RGB
         // is used.
         if (willBeRendered) {
            return DEVICE_RGB;
         }
         PDFDictionary dict = array.getDictionary(1);
         float[] whitepoint = getFloatArray(dict, "WhitePoint");
         float[] blackpoint = getFloatArray(dict, "BlackPoint");
         float[] matrix = getFloatArray(dict, "Matrix");
         // Each key missing from the dictionary arrives as null and is passed to the constructor
         // as null.
         float[] gamma = getFloatArray(dict, "Gamma");
         return new CalibratedColorSpace(whitepoint, blackpoint, matrix, gamma);
      }
      else if (name.equals("CalGray")) {
         if (willBeRendered) {
            return DEVICE_GRAY;
         }
         PDFDictionary dict = array.getDictionary(1);
         float[] whitepoint = getFloatArray(dict, "WhitePoint");
         float[] blackpoint = getFloatArray(dict, "BlackPoint");
         // Without a Gamma entry the gray space is built with gamma 1.0.
         float gamma = dict.containsKey("Gamma") ? dict.getNumber("Gamma").getFloat() : 1.0f;
         return new CalibratedGraySpace(whitepoint, blackpoint, gamma);
      }
      else if (name.equals("ICCBased")) {
         ICC_Profile prof;
         PDFObject color = array.getStream(1);
         InputStream is = ((PDFStream)color).getDecodedStream();
         try {
            prof = ICC_Profile.getInstance(is);
            // When rendering, RGB, gray and CMYK profiles are replaced by the device spaces;
            // profiles of any other type, and all profiles when not rendering, become an
            // ICC_ColorSpace.
            if (willBeRendered && prof.getColorSpaceType()==ColorSpace.TYPE_RGB) {
               return DEVICE_RGB;
            }
            else if (willBeRendered && prof.getColorSpaceType()==ColorSpace.TYPE_GRAY) {
               return DEVICE_GRAY;
            }
            else if (willBeRendered && prof.getColorSpaceType()==ColorSpace.TYPE_CMYK) {
               return DEVICE_CMYK;
            }
            return new ICC_ColorSpace(prof);
         } catch (Throwable e) {
            // Any failure while reading or building the profile logs warning CS2 and falls through
            // to the Alternate entry, then to N.
            PDF.reportWarning("CS2","Unable to parse ICC ColorSpace ("+e.getMessage()+") - using alternate");
         } finally {
            try {
               is.close();
            } catch (Exception e) {} // Ok, we really did try
         }
         PDFObject alt = array.getStream(1).getDict().get("Alternate");
         if (alt != null) {
            // The Alternate entry must be a PDFColorSpace wrapper; its value is converted with the
            // same willBeRendered flag.
            return fromPdfObject(((PDFColorSpace) alt).getValue(), willBeRendered);
         }
         // With no usable profile and no Alternate, N alone picks a device space: N of 4 gives
         // DEVICE_CMYK, while N of 2 throws below.
         int n = array.getStream(1).getDict().getNumber("N").getInt();
         if (n == 3) {
            return DEVICE_RGB;
         }
         else if (n == 4) {
            return DEVICE_CMYK;
         }
         else if (n == 1) {
            return DEVICE_GRAY;
         }
         throw new IllegalArgumentException("No support for "+n+"-component ColorSpace");
      }
      else if (name.equals("Separation")) {
         // The colorant name comes from element 1, the alternate wrapper from element 2, and the
         // tint transform at element 3 is passed on as a PDF object without being parsed here.
         String col = array.getName(1).getName();
         base = (PDFColorSpace)array.get(2);
         ColorSpace cs = base.getColorSpace();
         attr3 = array.get(3);
         return new SpotColorSpace(col,cs,attr3);
      }
      else if (name.equals("DeviceN")) {
         // Each colorant name is read in order from the array at index 1; the alternate and tint
         // transform follow as for Separation.
         PDFArray a2 = array.getArray(1);
         String[] names = new String[a2.size()];
         for (int i=0; i<names.length; i++) {
            names[i] = a2.getName(i).getName();
         }
         base = (PDFColorSpace)array.get(2);
         ColorSpace cs = base.getColorSpace();
         attr3 = array.get(3);
         return new FunctionColorSpace(names,cs,attr3);
      }
      else if (name.equals("Lab")) {
         PDFDictionary dict = array.getDictionary(1);
         float[] whitepoint = getFloatArray(dict, "WhitePoint");
         float[] blackpoint = getFloatArray(dict, "BlackPoint");
         float[] range = getFloatArray(dict, "Range");
         // A missing Range gets the default of -100 to 100 for both a and b, the value toPdfObject
         // leaves out.
         if (range==null) {
            range = new float[]{-100, 100, -100, 100};
         }
         return new LabColorSpace(whitepoint, blackpoint, range);
      }
      else {
         throw new IllegalArgumentException("Cannot handle '"+name+"' ColorSpace");   
      }
   }

   /**
    * Fetch a PDFArray and return its floating point contents, or return
    * null if it doesn't exist
    */
   static float[] getFloatArray(PDFDictionary dict, String name) {
      // Every element must be a number; an empty array gives a zero-length result, not null.
      PDFArray array = dict.getArray(name);
      if (array!=null) {
         float[] rc = new float[array.size()];
         for (int i=0; i<rc.length; i++) {
            rc[i] = array.getNumber(i).getFloat();
         }
         return rc;
      }
      return null;
   }

}
