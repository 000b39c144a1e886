package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

/**
 * <p>A description of the target environment that the PDF
 * will be viewed in when saved.
 * This can be used to enforce certain restrictions on
 * the PDF - for example, ensuring that the generated PDF
 * can be opened in Acrobat 5.0.</p>
 *
 * <p>There are a number of static OutputProfiles representing
 * some common configurations, such as Acrobat5Compatible,
 * but these cannot be modified. Copy one with
 * {@link #OutputProfile(OutputProfile)} and call
 * setDenied(OutputProfile.Feature.Blah) if you want to modify it.</p>
 */

public class OutputProfile {

  /**
   * All three BitSets are indexed by Feature.ordinal. setDenied and setRequired keep denied and
   * required disjoint. setDenied and markSet keep denied and set disjoint.
   */
  private BitSet deniedFeatures;
  private BitSet requiredFeatures;
  private BitSet setFeatures;
  private String profileName;
  /**
   * Set only by the name-plus-arrays constructor, which the static constants use. Every copy
   * starts unlocked.
   */
  private boolean locked;
  /**
   * Null unless the profile was built by the template-plus-intent constructor, or copied from a
   * profile that has intents.
   */
  PDFArray outputIntents;

  /**
   * An OutputProfile that permits all features
   */
  public static final OutputProfile Default = new OutputProfile("Default", new Feature[]{}, new Feature[0]);

  /**
   * This profile denies the features that require PDF version 1.4 or later,
   * such as transparency and 128-bit encryption.
   */
  public static final OutputProfile Acrobat4Compatible = new OutputProfile("Acrobat 4.x Compatible",
    new Feature[] {
      Feature.XMPMetaData,
      Feature.Transparency,
      Feature.ImageTransparency,
      Feature.Acrobat5Encryption,
      Feature.FilterJPX,
      Feature.FilterJBIG2,
      Feature.ImageDepth16,
      Feature.OptionalContent,
      Feature.UTF16Encoding,
      Feature.Acrobat6Encryption,
      Feature.AESEncryption,
      Feature.PDFVersion14,
      Feature.PDFVersion15,
      Feature.PDFVersion16,
      Feature.PDFVersion17,
      Feature.PDFVersion18
    }, new Feature[0]
  );

  /**
   * This profile denies the features that require PDF version 1.5 or later,
   * such as JPEG-2000 images and AES encryption.
   */
  public static final OutputProfile Acrobat5Compatible = new OutputProfile("Acrobat 5.x Compatible",
    new Feature[] {
      Feature.FilterJPX,
      Feature.ImageDepth16,
      Feature.OptionalContent,
      Feature.UTF16Encoding,
      Feature.Acrobat6Encryption,
      Feature.AESEncryption,
      Feature.PDFVersion15,
      Feature.PDFVersion16,
      Feature.PDFVersion17,
      Feature.PDFVersion18
    }, new Feature[] {
      Feature.FilterJBIG2
    }
  );

  /**
   * This profile denies the features that require PDF version 1.6 or later,
   * such as AES encryption, and requires a compressed XRef table.
   */
  public static final OutputProfile Acrobat6Compatible = new OutputProfile("Acrobat 6.x Compatible",
    new Feature[] {
      Feature.AESEncryption,
      Feature.PDFVersion16,
      Feature.PDFVersion17,
      Feature.PDFVersion18
    }, new Feature[] {
      Feature.CompressedXRef,
      Feature.FilterJBIG2
    }
  );

  /**
   * This profile denies the features that require PDF version 1.7 or later,
   * such as AES-256 encryption, and requires a compressed XRef table.
   */
  public static final OutputProfile Acrobat7Compatible = new OutputProfile("Acrobat 7.x Compatible",
    new Feature[] {
      Feature.AES256Encryption,
      Feature.PDFVersion17,
      Feature.PDFVersion18
    }, new Feature[] {
      Feature.CompressedXRef,
      Feature.FilterJBIG2
    }
  );

  /**
   * This profile denies AES-256 encryption and PDF version 1.8,
   * and requires a compressed XRef table.
   */
  public static final OutputProfile Acrobat8Compatible = new OutputProfile("Acrobat 8.x Compatible",
    new Feature[] {
      Feature.AES256Encryption,
      Feature.PDFVersion18
    }, new Feature[] {
      Feature.CompressedXRef,
      Feature.FilterJBIG2
    }
  );

  /**
   * This profile denies PDF version 1.8 and requires a compressed XRef table.
   */
  public static final OutputProfile Acrobat9Compatible = new OutputProfile("Acrobat 9.x Compatible",
    new Feature[] {
      Feature.PDFVersion18
    }, new Feature[] {
      Feature.CompressedXRef,
      Feature.FilterJBIG2
    }
  );

  /**
   * This profile denies regular compression of the data in the PDF.
   */
  public static final OutputProfile NoCompression = new OutputProfile("Uncompressed",
    new Feature[] {
      Feature.RegularCompression
    }, new Feature[] { 
    }
  );

  /**
   * This profile requires the flags that mark the PDF as image-only.
   */
  public static final OutputProfile ImageOnly = new OutputProfile("Image Only", new Feature[]{}, new Feature[] { Feature.ImagePluginHeader });

  /**
   * This profile allows all PDF features that are allowed under PDF/X-1a:2001
   */
  public final static OutputProfile PDFX1a_2001 = new OutputProfile("PDF/X-1a:2001",
    new Feature[] {
       Feature.AnnotationsInPage,
       Feature.AltColorSpaceDeviceRGB,
       Feature.AltColorSpaceICC,
       Feature.AltColorSpaceLab,
       Feature.AltColorSpaceCalRGB,
       Feature.AltColorSpaceCalGray,
       Feature.AlternateImagePrints,
       Feature.Actions,
       Feature.ActionsInBookmarks,
       Feature.BadTrapNetAnnotation,
       Feature.JavaScript,
       Feature.Encryption,
       Feature.PostScriptXObject,
       Feature.FontStandard14,
       Feature.FontType1Unembedded,
       Feature.FontTrueTypeUnembedded,
       Feature.CIDFontTrueTypeUnembedded,
       Feature.CIDFontType1Unembedded,
       Feature.HalftoneName,
       Feature.HalftoneNot1or5,
       Feature.FilterLZW,
       Feature.ColorSpaceDeviceRGB,
       Feature.ColorSpaceICC,
       Feature.ColorSpaceLab,
       Feature.ColorSpaceCalRGB,
       Feature.ColorSpaceCalGray,
       Feature.BadBoxNesting,
       Feature.PageIsSeparationPlate,
       Feature.PDFVersion14,
       Feature.PDFVersion15,
       Feature.PDFVersion16,
       Feature.PDFVersion17,
       Feature.PDFVersion18,
       Feature.BothTrimAndArtBox,
       Feature.MissingTrimAndArtBox,
       Feature.OPI,
       Feature.TransferFunction,
       Feature.TransferFunctionIsDefault,
       Feature.TransferFunctionIsIdentity,
       Feature.TransferFunctionIsOther,
       Feature.Transparency,
       Feature.ImageTransparency,
       Feature.EmbeddedFiles,
       Feature.FontEmbeddingRestrictions,
       Feature.FilterJPX,
       Feature.FilterJBIG2,
       Feature.OptionalContent,
       Feature.ImageDepth16,
       Feature.UTF16Encoding
     }, new Feature[] {
       Feature.HasCreationDate,
       Feature.HasDocID,
       Feature.InfoMeetsPDFX1a_2001,
       Feature.HasModDate,
       Feature.HasOutputIntent, 
       Feature.HasOutputIntentGTS_PDFX, 
       Feature.HasTitle,
       Feature.HasTrapped,
       Feature.UncompressedXRef
    }
  );

  /**
   * This profile allows all PDF features that are allowed under <b>PDF/X-1a:2003</b>
   */
  public final static OutputProfile PDFX1a_2003 = new OutputProfile("PDF/X-1a:2003",
    new Feature[] {
       Feature.AnnotationsInPage,
       Feature.AltColorSpaceDeviceRGB,
       Feature.AltColorSpaceICC,
       Feature.AltColorSpaceLab,
       Feature.AltColorSpaceCalRGB,
       Feature.AltColorSpaceCalGray,
       Feature.AlternateImagePrints,
       Feature.Actions,
       Feature.ActionsInBookmarks,
       Feature.BadTrapNetAnnotation,
       Feature.JavaScript,
       Feature.Encryption,
       Feature.PostScriptXObject,
       Feature.FontStandard14,
       Feature.FontType1Unembedded,
       Feature.FontTrueTypeUnembedded,
       Feature.CIDFontTrueTypeUnembedded,
       Feature.CIDFontType1Unembedded,
       Feature.HalftoneName,
       Feature.HalftoneNot1or5,
       Feature.FilterLZW,
       Feature.ColorSpaceDeviceRGB,
       Feature.ColorSpaceICC,
       Feature.ColorSpaceLab,
       Feature.ColorSpaceCalRGB,
       Feature.ColorSpaceCalGray,
       Feature.BadBoxNesting,
       Feature.PageIsSeparationPlate,
       Feature.PDFVersion15,
       Feature.PDFVersion16,
       Feature.PDFVersion17,
       Feature.PDFVersion18,
       Feature.BothTrimAndArtBox,
       Feature.MissingTrimAndArtBox,
       Feature.OPI,
       Feature.TransferFunctionIsDefault,
       Feature.TransferFunctionIsIdentity,
       Feature.TransferFunctionIsOther,
       Feature.TransferFunction,
       Feature.Transparency,
       Feature.ImageTransparency,
       Feature.FontEmbeddingRestrictions,
       Feature.ViewBoxNotBleedBox,
       Feature.EmbeddedFiles,
       Feature.FilterJPX,
       Feature.FilterJBIG2,
       Feature.OptionalContent,
       Feature.ImageDepth16,
       Feature.UTF16Encoding
     }, new Feature[] {
       Feature.HasCreationDate,
       Feature.HasDocID,
       Feature.InfoMeetsPDFX1a_2003,
       Feature.HasModDate,
       Feature.HasOutputIntent, 
       Feature.HasOutputIntentGTS_PDFX, 
       Feature.HasTitle,
       Feature.HasTrapped,
       Feature.UncompressedXRef
    }
  );

  /**
   * This profile allows all PDF features that are allowed under PDF/X-3:2002
   */
  public final static OutputProfile PDFX3_2002 = new OutputProfile("PDF/X-3:2002",
    new Feature[] {
       Feature.AnnotationsInPage,
       Feature.AlternateImagePrints,
       Feature.Actions,
       Feature.ActionsInBookmarks,
       Feature.JavaScript,
       Feature.BadTrapNetAnnotation,
       Feature.Encryption,
       Feature.AltColorSpaceDeviceRGB,
       Feature.ColorSpaceDeviceRGB,
       Feature.PostScriptXObject,
       Feature.FontStandard14,
       Feature.FontType1Unembedded,
       Feature.FontTrueTypeUnembedded,
       Feature.CIDFontTrueTypeUnembedded,
       Feature.CIDFontType1Unembedded,
       Feature.HalftoneName,
       Feature.HalftoneNot1or5,
       Feature.FilterLZW,
       Feature.BadBoxNesting,
       Feature.PageIsSeparationPlate,
       Feature.PDFVersion14,
       Feature.PDFVersion15,
       Feature.PDFVersion16,
       Feature.PDFVersion17,
       Feature.PDFVersion18,
       Feature.BothTrimAndArtBox,
       Feature.MissingTrimAndArtBox,
       Feature.OPI,
       Feature.TransferFunctionIsDefault,
       Feature.TransferFunctionIsIdentity,
       Feature.TransferFunctionIsOther,
       Feature.TransferFunction,
       Feature.Transparency,
       Feature.ImageTransparency,
       Feature.FontEmbeddingRestrictions,
       Feature.EmbeddedFiles,
       Feature.FilterJPX,
       Feature.FilterJBIG2,
       Feature.OptionalContent,
       Feature.ImageDepth16,
       Feature.UTF16Encoding
     }, new Feature[] {
       Feature.HasCreationDate,
       Feature.HasDocID,
       Feature.InfoMeetsPDFX3_2002,
       Feature.HasModDate,
       Feature.HasOutputIntent, 
       Feature.HasOutputIntentGTS_PDFX, 
       Feature.HasTitle,
       Feature.HasTrapped,
       Feature.UncompressedXRef
    }
  );

  /**
   * This profile allows all PDF features that are allowed under PDF/X-3:2003.
   * Device-dependent RGB is denied.
   */
  public final static OutputProfile PDFX3_2003 = new OutputProfile("PDF/X-3:2003",
    new Feature[] {
       Feature.AnnotationsInPage,
       Feature.AlternateImagePrints,
       Feature.Actions,
       Feature.ActionsInBookmarks,
       Feature.JavaScript,
       Feature.BadTrapNetAnnotation,
       Feature.Encryption,
       Feature.AltColorSpaceDeviceRGB,
       Feature.ColorSpaceDeviceRGB,
       Feature.PostScriptXObject,
       Feature.FontStandard14,
       Feature.FontType1Unembedded,
       Feature.FontTrueTypeUnembedded,
       Feature.CIDFontTrueTypeUnembedded,
       Feature.CIDFontType1Unembedded,
       Feature.HalftoneName,
       Feature.HalftoneNot1or5,
       Feature.FilterLZW,
       Feature.BadBoxNesting,
       Feature.PageIsSeparationPlate,
       Feature.PDFVersion14,
       Feature.PDFVersion15,
       Feature.PDFVersion16,
       Feature.PDFVersion17,
       Feature.PDFVersion18,
       Feature.BothTrimAndArtBox,
       Feature.MissingTrimAndArtBox,
       Feature.OPI,
       Feature.TransferFunctionIsDefault,
       Feature.TransferFunctionIsIdentity,
       Feature.TransferFunctionIsOther,
       Feature.TransferFunction,
       Feature.Transparency,
       Feature.ImageTransparency,
       Feature.FontEmbeddingRestrictions,
       Feature.ViewBoxNotBleedBox,
       Feature.EmbeddedFiles,
       Feature.FilterJPX,
       Feature.FilterJBIG2,
       Feature.OptionalContent,
       Feature.ImageDepth16,
       Feature.UTF16Encoding
     }, new Feature[] {
       Feature.HasCreationDate,
       Feature.HasDocID,
       Feature.InfoMeetsPDFX3_2003,
       Feature.HasModDate,
       Feature.HasOutputIntent, 
       Feature.HasOutputIntentGTS_PDFX, 
       Feature.HasTitle,
       Feature.HasTrapped,
       Feature.UncompressedXRef
    }
  );

  /**
   * This profile allows all PDF features that are allowed under PDF/X-3:2003,
   * but also requires the RGBAllowedInPDFX3 feature, so uncalibrated RGB is not
   * denied when an OutputIntent is added.
   */
  public final static OutputProfile PDFX3_2003_Acrobat = new OutputProfile("PDF/X-3:2003",
    new Feature[] {
       Feature.AnnotationsInPage,
       Feature.AlternateImagePrints,
       Feature.Actions,
       Feature.ActionsInBookmarks,
       Feature.JavaScript,
       Feature.BadTrapNetAnnotation,
       Feature.Encryption,
       Feature.AltColorSpaceDeviceRGB,
       Feature.ColorSpaceDeviceRGB,
       Feature.PostScriptXObject,
       Feature.FontStandard14,
       Feature.FontType1Unembedded,
       Feature.FontTrueTypeUnembedded,
       Feature.CIDFontTrueTypeUnembedded,
       Feature.CIDFontType1Unembedded,
       Feature.HalftoneName,
       Feature.HalftoneNot1or5,
       Feature.FilterLZW,
       Feature.BadBoxNesting,
       Feature.PageIsSeparationPlate,
       Feature.PDFVersion14,
       Feature.PDFVersion15,
       Feature.PDFVersion16,
       Feature.PDFVersion17,
       Feature.PDFVersion18,
       Feature.BothTrimAndArtBox,
       Feature.MissingTrimAndArtBox,
       Feature.OPI,
       Feature.TransferFunctionIsDefault,
       Feature.TransferFunctionIsIdentity,
       Feature.TransferFunctionIsOther,
       Feature.TransferFunction,
       Feature.Transparency,
       Feature.ImageTransparency,
       Feature.FontEmbeddingRestrictions,
       Feature.ViewBoxNotBleedBox,
       Feature.EmbeddedFiles,
       Feature.FilterJPX,
       Feature.FilterJBIG2,
       Feature.OptionalContent,
       Feature.ImageDepth16,
       Feature.UTF16Encoding
     }, new Feature[] {
       Feature.HasCreationDate,
       Feature.HasDocID,
       Feature.InfoMeetsPDFX3_2003,
       Feature.HasModDate,
       Feature.HasOutputIntent, 
       Feature.HasOutputIntentGTS_PDFX, 
       Feature.HasTitle,
       Feature.HasTrapped,
       Feature.UncompressedXRef,
       Feature.RGBAllowedInPDFX3
    }
  );

  /**
   * This profile denies the PDF/X Info Dictionary entries and the
   * GTS_PDFX OutputIntent.
   */
  public final static OutputProfile NotPDFX = new OutputProfile("Not PDF/X", new Feature[] {
       Feature.InfoMeetsPDFX1a_2001,
       Feature.InfoMeetsPDFX1a_2003,
       Feature.InfoMeetsPDFX3_2003,
       Feature.InfoMeetsPDFX3_2002,
       Feature.HasOutputIntentGTS_PDFX
  }, new Feature[] { }); 

  /**
   * This profile denies the PDF features that are not allowed under PDF/A-1b:2005,
   * and requires a Document ID, a matching Info Dictionary and a GTS_PDFA1 OutputIntent.
   */
  public final static OutputProfile PDFA1b_2005 = new OutputProfile("PDF/A-1b:2005", new Feature[] {
       Feature.HeaderNotAtStart,
       Feature.TrailerNotAtEnd,
       Feature.NoFourByteComment,
       Feature.FilterLZW,
       Feature.FFilter,
       Feature.OptionalContent,
       Feature.Encryption,
       Feature.EmbeddedFiles,
       Feature.OPI,
       Feature.AlternateImage,
       Feature.InterpolatedImage,
       Feature.PostScriptXObject,
       Feature.ReferenceXObject,
       Feature.TransferFunctionIsOther,
       Feature.TransferFunctionIsIdentity,
       Feature.BXEXOperator,
       Feature.CIDSystemInfoAndCmapNotCompatible,
       Feature.CIDFontTrueTypeWithoutCIDToGIDMap,
       Feature.CMAPEmbeddedWithInvalidWMode,
       Feature.FontType1SubsetWithoutCharset,
       Feature.CIDFontSubsetWithoutCIDSet,
       Feature.FontWithMissingGlyphs,
       Feature.FontWidthsNotConsistent,
       Feature.NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding,
       Feature.SymbolicTrueTypeWithEncodingEntry,
       Feature.SymbolicTrueTypeWithoutOneEncoding,
       Feature.FontStandard14,
       Feature.FontType1Unembedded,
       Feature.FontTrueTypeUnembedded,
       Feature.CIDFontTrueTypeUnembedded,
       Feature.CIDFontType1Unembedded,
       Feature.FontEmbeddingRestrictions,
       Feature.FontWithoutMetadata,
       Feature.NeedAppearancesNotFalse,
       Feature.ImportDataAction,
       Feature.JavaScript,
       Feature.ICCProfileVersion4,
       Feature.LaunchAction,
       Feature.MovieAction,
       Feature.ResetFormAction,
       Feature.SoundAction,
       Feature.ActionsOnWidgets,
       Feature.AdditionalActions,
       Feature.AnnotationSound,
       Feature.AnnotationMovie,
       Feature.AnnotationTransparency,
       Feature.AnnotationPrintFlagNotSet,
       Feature.AnnotationHiddenFlagSet,
       Feature.AnnotationInvisibleFlagSet,
       Feature.AnnotationNoViewFlagSet,
       Feature.AnnotationTextNoZoomFlagNotSet,
       Feature.AnnotationTextNoRotateFlagNotSet,
       Feature.AnnotationWithMultipleAppearances,
       Feature.BadXMPMetaData,
     }, new Feature[] {
       Feature.HasDocID,
       Feature.InfoMeetsPDFA1b_2005,
       Feature.HasOutputIntent, 
       Feature.HasOutputIntentGTS_PDFA1
    }
  );

  /**
   * A copy of {@link #PDFA1b_2005} that requires a GTS_PDFA OutputIntent
   * instead of a GTS_PDFA1 OutputIntent.
   */
  public final static OutputProfile PDFA1b_2005_Acrobat = new OutputProfile(PDFA1b_2005, "PDF/A-1b:2005 (Acrobat)"); 
  static {
      // These lines work on the BitSet directly instead of going through clearRequired and
      // setRequired, so no lock or denial check runs. Static initialisers run in textual order, so
      // PDFA1b_2005_Acrobat is already built when this block runs.
      PDFA1b_2005_Acrobat.requiredFeatures.clear(Feature.HasOutputIntentGTS_PDFA1.ordinal);
      PDFA1b_2005_Acrobat.requiredFeatures.set(Feature.HasOutputIntentGTS_PDFA.ordinal);
  }

  /**
   * Denied features are applied before required ones, so a feature listed in both arrays makes
   * setRequired throw while the class initialises. locked is set only at the end; setting it first
   * would make every setDenied and setRequired call here throw. A null array is treated as empty.
   */
  OutputProfile(String profileName, Feature[] deniedFeatures, Feature[] requiredFeatures) {
    this.profileName = profileName;
    this.deniedFeatures = new BitSet();
    this.requiredFeatures = new BitSet();
    this.setFeatures = new BitSet();
    if (deniedFeatures!=null) {
      for (int i=0; i<deniedFeatures.length;i++)
        setDenied(deniedFeatures[i]);
    }
    if (requiredFeatures!=null) {
      for (int i=0; i<requiredFeatures.length;i++)
        setRequired(requiredFeatures[i]);
    }
    // From here on, setDenied, setRequired, clearDenied, clearRequired and markSet all throw
    // IllegalStateException on this profile, so it can never gain a set feature.
    this.locked = true;
  }

  /**
   * Create a PDF/X or PDF/A profile, using the provided OutputProfile
   * as a template and adding an OutputIntent built from the supplied values.
   * @param template A PDF/X-1a:2001, PDF/X-1a:2003, PDF/X-3:2002, PDF/X-3:2003, PDF/A-1a:2005 or PDF/A-1b:2005 profile
   * @param id The OutputConditionIdentifier
   * @param condition The OutputCondition
   * @param registry A registry name, such as "http://www.color.org"
   * @param info The Info entry of the OutputIntent
   * @param iccProfile an ICC profile to embed in the PDF as the Output Intent.
   */
  public OutputProfile(OutputProfile template, String id, String condition, String registry, String info, ICC_Profile iccProfile) {
      // Copies the template's denied, required and set bits and its OutputIntents. The new profile
      // is left unlocked, so the setDenied and markSet calls below are allowed. The template
      // itself is never modified.
      this(template, null);
      try {
          // Defaults are filled in only when id is exactly "sRGB": info and the embedded profile
          // are supplied if missing. The Throwable catch covers a JVM that cannot load the
          // built-in sRGB profile. Construction then carries on with iccProfile still null, which
          // later denies Separation and DeviceN for PDF/X-3 and PDF/A.
          if ("sRGB".equals(id)) { // fill in defaults for sRGB
              if (id==null)
                  id = "sRGB";
              if (info == null)
                  info = "sRGB iEC61966-2.1";
              if (iccProfile == null)
                  iccProfile = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
          }
      } catch (Throwable e) {
          // sRGB profile unavailable, continue without it
      }
      // For example, a PDFX3_2003 template with id "FOGRA27" gives the name "PDF/X-3:2003
      // (FOGRA27)".
      this.profileName = template.profileName + " (" + id + ")";
      // The template's kind is read from the Info-dictionary feature it requires. pdfx3allowrgb is
      // true only for templates that require RGBAllowedInPDFX3, such as PDFX3_2003_Acrobat.
      boolean pdfx1 = isRequired(Feature.InfoMeetsPDFX1a_2001) || isRequired(Feature.InfoMeetsPDFX1a_2003);
      boolean pdfx3 = isRequired(Feature.InfoMeetsPDFX3_2002) || isRequired(Feature.InfoMeetsPDFX3_2003);
      boolean pdfx3allowrgb = isRequired(Feature.RGBAllowedInPDFX3);
      boolean pdfa = isRequired(Feature.InfoMeetsPDFA1b_2005) || isRequired(Feature.InfoMeetsPDFA1a_2005);
      boolean pdfa7 = isRequired(Feature.InfoMeetsPDFA1b_2005_Acrobat7);
      // A template that requires none of these, such as Default or Acrobat5Compatible, is rejected
      // here, before any feature is marked.
      if (pdfx1==false && pdfx3==false && pdfa==false && pdfa7==false)
          throw new IllegalArgumentException("Template profile must be PDF/X-1a:2001, PDF/X-1a:2003, PDF/X-3:2002 or PDF/X-3:2003, PDF/A-1a:2005 or PDF/A-1b:2005");
      // Major versions 1 to 4 are recorded as set features; any other version records nothing.
      // markSet throws if the template denies that version. So a version-4 profile with
      // PDFA1b_2005 as the template ends construction with IllegalStateException.
      if (iccProfile != null) {
          switch (iccProfile.getMajorVersion()) {
              case 1:
                  markSet(Feature.ICCProfileVersion1);
                  break;
              case 2:
                  markSet(Feature.ICCProfileVersion2);
                  break;
              case 3:
                  markSet(Feature.ICCProfileVersion3);
                  break;
              case 4:
                  markSet(Feature.ICCProfileVersion4);
                  break;
          }
      }
      // Replaces any OutputIntents copied from the template. A profile made from an already
      // configured profile therefore ends up holding only the new intent.
      this.outputIntents = new PDFArray(1);
      OutputIntent outputIntent = null;
      // At most one intent type is accepted. GTS_PDFX with either PDF/A type throws, and so does
      // GTS_PDFA with GTS_PDFA1. outputIntent ends up holding the last intent built, and its
      // component count drives the colour-space rules below.
      if (isRequired(Feature.HasOutputIntentGTS_PDFX)) {
          if (isRequired(Feature.HasOutputIntentGTS_PDFA) || isRequired(Feature.HasOutputIntentGTS_PDFA1))
              throw new IllegalArgumentException("Can't specify multiple OutputIntents");
          markSet(Feature.HasOutputIntentGTS_PDFX);
          outputIntent = new OutputIntent("GTS_PDFX", id, condition, registry, info, iccProfile);
          outputIntents.add(outputIntent);
      }
      if (isRequired(Feature.HasOutputIntentGTS_PDFA)) {
          if (isRequired(Feature.HasOutputIntentGTS_PDFX) || isRequired(Feature.HasOutputIntentGTS_PDFA1))
              throw new IllegalArgumentException("Can't specify multiple OutputIntents");
          markSet(Feature.HasOutputIntentGTS_PDFA);
          outputIntent = new OutputIntent("GTS_PDFA", id, condition, registry, info, iccProfile);
          outputIntents.add(outputIntent);
      }
      if (isRequired(Feature.HasOutputIntentGTS_PDFA1)) {
          markSet(Feature.HasOutputIntentGTS_PDFA1);
          outputIntent = new OutputIntent("GTS_PDFA1", id, condition, registry, info, iccProfile);
          outputIntents.add(outputIntent);
      }
      markSet(Feature.HasOutputIntent);
      // For PDF/X-3 and PDF/A, the allowed device colour spaces follow the intent's component
      // count. All six are cleared first so the result depends only on cs and not on the
      // template's own denials. For example, the PDF/X-3 templates deny DeviceRGB and its
      // alternate.
      if (pdfx3 || pdfa || pdfa7) {
          int cs = outputIntent.getNumComponents();
          clearDenied(Feature.ColorSpaceDeviceGray);
          clearDenied(Feature.ColorSpaceDeviceRGB);
          clearDenied(Feature.ColorSpaceDeviceCMYK);
          clearDenied(Feature.AltColorSpaceDeviceGray);
          clearDenied(Feature.AltColorSpaceDeviceRGB);
          clearDenied(Feature.AltColorSpaceDeviceCMYK);
          // With cs 3 only the RGB device spaces stay usable, and with cs 1 only Gray. Any other
          // count denies only RGB, and not even that when RGBAllowedInPDFX3 is required. That
          // covers 4, and also the 0 stored for an unlisted identifier under the standard registry
          // with no profile. For example, PDFX3_2003_Acrobat with a 4-component intent allows
          // Gray, RGB and CMYK.
          if (cs == 3) {
              setDenied(Feature.ColorSpaceDeviceGray);
              setDenied(Feature.ColorSpaceDeviceCMYK);
              setDenied(Feature.AltColorSpaceDeviceGray);
              setDenied(Feature.AltColorSpaceDeviceCMYK);
          } else if (cs == 1) {
              setDenied(Feature.ColorSpaceDeviceRGB);
              setDenied(Feature.ColorSpaceDeviceCMYK);
              setDenied(Feature.AltColorSpaceDeviceRGB);
              setDenied(Feature.AltColorSpaceDeviceCMYK);
          } else {
              if (pdfx3allowrgb==false) {
                  setDenied(Feature.ColorSpaceDeviceRGB);
                  setDenied(Feature.AltColorSpaceDeviceRGB);
              }
          }
          // Without an embedded profile, Separation and DeviceN are denied: for PDF/X-3 and PDF/A
          // here, and for PDF/X-1a in the branch below. PDF/X-1a templates keep their own device
          // colour denials; only these two are added.
          if (iccProfile == null) {
              setDenied(Feature.ColorSpaceSeparation);
              setDenied(Feature.ColorSpaceDeviceN);
          }
      } else if (pdfx1 && iccProfile == null) {
          setDenied(Feature.ColorSpaceSeparation);
          setDenied(Feature.ColorSpaceDeviceN);
      }
  }

  /**
   * Clone an OutputProfile, producing a new OutputProfile that can be modified.
   */
  public OutputProfile(OutputProfile template) {
    // For example, copying Acrobat5Compatible yields the name "Acrobat 5.x Compatible (Copy)".
    this(template, template.profileName + " (Copy)");
  }

  OutputProfile(OutputProfile template, String profileName) {
    // The BitSets are cloned and the OutputIntents deep-copied with a fresh IdentityMap, so later
    // changes to the copy never reach the template. A null profileName keeps the template's name.
    this.deniedFeatures = (BitSet)template.deniedFeatures.clone();
    this.requiredFeatures = (BitSet)template.requiredFeatures.clone();
    this.setFeatures = (BitSet)template.setFeatures.clone();
    this.profileName = profileName==null ? template.profileName : profileName;
    this.locked = false;
    this.outputIntents = template.outputIntents==null ? null : (PDFArray)template.outputIntents.deepCopy(new IdentityMap());
  }
  
  /**
   * Return true if this Feature has been marked as set in this OutputProfile.
   */
  public boolean isSet(Feature feature) {
    return setFeatures.get(feature.ordinal);
  }

  /**
   * <p>If the PDF contains this Feature, set this OutputProfile to deny it. This
   * will produce a non-null result in {@link #isCompatibleWith(OutputProfile)}.
   * If the Feature is also {@link #setRequired required} or already set, an
   * IllegalStateException will be thrown.</p>
   */
  public void setDenied(Feature atm) {
    // The conflict check runs before the lock check, so on a locked profile a conflicting feature
    // is reported as a conflict rather than as a locked profile. A feature that is already set
    // cannot be denied; this keeps set and denied disjoint, matching the check in markSet.
    if (requiredFeatures.get(atm.ordinal) || setFeatures.get(atm.ordinal))
      throw new IllegalStateException("Denied Feature \""+atm.name+"\" required or already set in \""+profileName+"\" output profile");
    if (locked)
      throw new IllegalStateException("Cannot modify a static OutputProfile - copy it first");
    deniedFeatures.set(atm.ordinal);
  }

  /**
   * <p>If the PDF does not contain this Feature, set this OutputProfile to
   * require it to be added. This will produce a non-null result in
   * {@link #isCompatibleWith(OutputProfile)}. If the Feature is also
   * set {@link #setDenied denied}, an IllegalStateException
   * will be thrown.</p>
   */
  public void setRequired(Feature atm) {
    // Only the denied set is checked. Requiring a feature that is already set is allowed, because
    // set and required do not conflict. Together with setDenied, this keeps denied and required
    // disjoint whichever is called first.
    if (deniedFeatures.get(atm.ordinal))
      throw new IllegalStateException("Required Feature \""+atm.name+"\" not allowed in \""+profileName+"\" output profile");
    if (locked)
      throw new IllegalStateException("Cannot modify a static OutputProfile - copy it first");
    requiredFeatures.set(atm.ordinal);
  }

  /**
   * <p>Set this OutputProfile to no longer deny this Feature.</p>
   */
  public void clearDenied(Feature atm) {
    // Clearing can never create a conflict, so only the lock is checked. The template-plus-intent
    // constructor relies on this to drop the template's denials before it denies a different set.
    if (locked)
      throw new IllegalStateException("Cannot modify a static OutputProfile - copy it first");
    deniedFeatures.clear(atm.ordinal);
  }

  /**
   * <p>Set this OutputProfile to no longer require this Feature.</p>
   */
  public void clearRequired(Feature atm) {
    if (locked)
      throw new IllegalStateException("Cannot modify a static OutputProfile - copy it first");
    requiredFeatures.clear(atm.ordinal);
  }

  /**
   * Returns true if the OutputProfile is set to deny this Feature
   */
  public boolean isDenied(Feature atm) {
    return deniedFeatures.get(atm.ordinal);
  }

  /**
   * Returns true if the OutputProfile is set to require this Feature
   */
  public boolean isRequired(Feature atm) {
    return requiredFeatures.get(atm.ordinal);
  }

  /**
   * Unlike markSet, this checks neither the lock nor the denied set. Feature.tryRemove calls it
   * after a violation has been taken out of the document.
   */
  void clearSet(Feature atm) {
    setFeatures.clear(atm.ordinal);
  }

  /**
   * Throws if this profile denies the feature, so a feature never becomes set while denied through
   * this path. It also throws on a locked profile, which is why the static constants never have
   * any feature set.
   */
  synchronized void markSet(Feature atm) {
    if (deniedFeatures.get(atm.ordinal))
      throw new IllegalStateException("Feature \""+atm.name+"\" not allowed in \""+profileName+"\" output profile");
    if (locked)
      throw new IllegalStateException("Cannot modify a static OutputProfile - copy it first");
    if (!setFeatures.get(atm.ordinal)) {
      setFeatures.set(atm.ordinal);
    }
  }

  /**
   * Mark the Feature as set, first trying to remove it from the PDF if it is denied.
   */
  void applyFeature(Feature feature, PDF pdf) { 
    // && binds tighter than ||, so this reads: not denied, or denied and tryRemove returned null.
    // When removal fails nothing is marked, and the exception returned by tryRemove is dropped.
    if (isDenied(feature) && feature.tryRemove(pdf, this)==null || !isDenied(feature))
      markSet(feature);
  }

  /**
   * The name of this OutputProfile
   */
  public String getProfileName() {
    return profileName;
  }

  /**
   * Each flag goes through markSet. A feature that is set in profile but denied here throws
   * IllegalStateException part way through, and the features already merged stay set.
   */
  void mergeSetFeatures(OutputProfile profile) {
    for (int i=0; i<Feature.ALL.length; i++) {
      Feature atm = Feature.ALL[i];
      if (profile.isSet(atm))
        markSet(atm);
    }
  }

  /**
   * Check whether this OutputProfile is compatible with the supplied one.
   * It is compatible if none of the Features set in this OutputProfile
   * are {@link #isDenied denied} by the supplied OutputProfile, and all the
   * Features {@link #isRequired required} by the supplied OutputProfile are set.
   * @return null if no problems are found, or an array of Features that
   * prevent this OutputProfile being compatible.
   */
  public Feature[] isCompatibleWith(OutputProfile profile) {
    // Results follow the order of Feature.ALL. For example, a profile with Transparency set,
    // checked against Acrobat4Compatible, yields an array holding Transparency. Checked against
    // ImageOnly while ImagePluginHeader is unset, it also holds ImagePluginHeader.
    List atms = new ArrayList();
    for (int i=0; i<Feature.ALL.length; i++) {
      Feature atm = Feature.ALL[i];
      if (isSet(atm) && profile.isDenied(atm) || !isSet(atm) && profile.isRequired(atm)) {
         atms.add(atm);
      }
    }
    // Returns null, never an empty array, when the profiles are compatible.
    return atms.size() == 0 ? null : (Feature[])atms.toArray(new Feature[0]);
  }

  /**
   * The result is a PDF 1.x minor version. It is never below 3, and otherwise is the highest
   * version among the set features. For example, Transparency (4) and FilterJPX (5) set gives 5;
   * nothing above 3 set gives 3.
   */
  int getRequiredVersion() {
    int result = 3;
    for (int k=0; k<Feature.ALL.length; k++) {
      Feature atm = Feature.ALL[k];
      if (atm.version>result && isSet(atm))
        result = atm.version;
    }
    return result;
  }

  /**
   * The first OutputIntent whose S entry equals type wins, and entries of other classes are
   * skipped. Returns null when the profile has no intents.
   */
  private OutputIntent findOutputIntent(String type) {
    if (outputIntents == null)
      return null;
    for (int i=0;i<outputIntents.size();i++) {
      if (outputIntents.get(i) instanceof OutputIntent) {
        OutputIntent oi = (OutputIntent)outputIntents.get(i);
        if (oi.getName3("S").equals(type)) {
          return oi;
        }
      }
    }
    return null;
  }

  /**
   * type is the S value, such as "GTS_PDFX", "GTS_PDFA" or "GTS_PDFA1". Each of these getters
   * returns null when no intent of that type exists. The destination profile is parsed afresh on
   * every call.
   */
  public ICC_Profile getOutputIntentDestinationProfile(String type) {
    return findOutputIntent(type)==null ? null : findOutputIntent(type).getDestinationProfile();
  }
  public String getOutputConditionIdentifier(String type) {
    return findOutputIntent(type)==null ? null : findOutputIntent(type).getOutputConditionIdentifier2();
  }
  public String getOutputCondition(String type) {
    return findOutputIntent(type)==null ? null : findOutputIntent(type).getOutputCondition2();
  }
  public String getOutputIntentInfo(String type) {
    return findOutputIntent(type)==null ? null : findOutputIntent(type).getInfo();
  }
  public String getOutputConditionRegistry(String type) {
    return findOutputIntent(type)==null ? null : findOutputIntent(type).getRegistryName();
  }

  /**
   * Return a quick and dirty representation of this OutputProfile
   */
  public String toString() {
    // Each list is built with a leading ", ", which substring(2) strips. The output order is
    // DENIED, REQUIRED, SET; the Default profile prints "[Default:]".
    String s1=""; 
    String s2="";
    String s3="";
    for (int i=0;i<Feature.ALL.length;i++) {
      Feature atm = Feature.ALL[i];
      if (isDenied(atm))
        s1 = s1 + ", "+atm;
      if (isSet(atm))
        s2 = s2 + ", "+atm;
      if (isRequired(atm))
        s3 = s3 + ", "+atm;
    }
    if (s1.length()!=0)
      s1 = " DENIED={"+s1.substring(2)+"}";
    if (s3.length()!=0)
      s3 = " REQUIRED={"+s3.substring(2)+"}";
    if (s2.length()!=0)
      s2 = " SET={"+s2.substring(2)+"}";
    return "["+profileName+":"+s1+s3+s2+"]";
  }

  /**
   * <p>Represents the features that an {@link OutputProfile} can deny
   * or require in the resulting PDF.</p>
   *
   * <p>Some Features can be automatically removed from the PDF when they are
   * {@link #setDenied denied}, or added to it when they are
   * {@link #setRequired required}.</p>
   */
  public static class Feature {

    /**
     * version is the PDF 1.x minor version the feature needs; getRequiredVersion takes the highest
     * among the set features.
     */
    final int ordinal;
    final int version;
    final String name;
    final String description;
    final boolean mandatory;

    /**
     * The description becomes "The PDF is/has " followed by the name, for example "The PDF is/has
     * Use Regular Compression".
     */
    Feature(String s, int i, boolean mandatory) {
      this(s, "The PDF is/has "+s, i, mandatory);
    }
    Feature(String name, String description, int version, boolean mandatory) {
      this.name = name;
      this.description = description;
      this.version = version;
      this.mandatory = mandatory;
      // The ordinal is the creation index. It is both the bit position in the profile BitSets and
      // the index of this Feature in ALL. Reordering the constant declarations renumbers every
      // Feature and changes the order of isCompatibleWith results and toString output.
      this.ordinal = nextOrdinal++;
      registry.add(this);
    }

   /**
    * The name of the feature
    */
    public String toString() {
      return name;
    }

   /**
    * A (potentially longer) description of the feature.
    */
    public final String getDescription() {
      return description;
    }

    /**
     * Default false. Linearized, MultipleRevisions, RegularCompression, MaximumCompression and
     * MergeResources override it to return true.
     */
    boolean isAlwaysSet() {
      return false;
    }

    boolean isMandatory() {
      return mandatory;
    }

    /**
     * A null message from removeViolation means the change needs no warning. On success the set
     * flag is cleared and null is returned. The default removeViolation throws
     * UnsupportedOperationException, which is how a Feature with no automatic removal is told
     * apart. The wrapped cause, if any, is returned instead of the wrapper.
     */
    Exception tryRemove(PDF pdf, OutputProfile profile) {
      String message;
      try {
        if ((message = removeViolation(pdf, profile))!=null) {
          PDF.reportWarning("OP1", "Document was altered to remove \""+name+"\": "+message);
        }
        profile.clearSet(this);
        return null;
      } catch (UnsupportedOperationException e) {
        Exception cause = e;
        // The cause is unwrapped only when PDF.javaMajorVersion is at least 4, since
        // Throwable.getCause first appeared in Java 1.4.
        if (PDF.javaMajorVersion >= 4 && e.getCause()!=null)
          cause = (Exception)e.getCause();
        return cause;
      }
    }

    /**
     * Same contract as tryRemove, but it marks the feature set on success. markSet throws
     * IllegalStateException if the profile denies this feature or is locked.
     */
    Exception tryAdd(PDF pdf, OutputProfile profile) {
      String message;
      try {
        if ((message = addRequirement(pdf, profile))!=null) {
          PDF.reportWarning("OP1", "Document was altered to add \""+name+"\": "+message);
        }
        profile.markSet(this);
        return null;
      } catch (UnsupportedOperationException e) {
        Exception cause = e;
        if (PDF.javaMajorVersion >= 4 && e.getCause()!=null)
          cause = (Exception)e.getCause();
        return cause;
      }
    }

    /**
     * Throwing is the signal for "no automatic fix". Subclasses override this, or addRequirement,
     * to change the document and return either a warning text or null.
     */
    String removeViolation(PDF pdf, OutputProfile profile) throws UnsupportedOperationException {
      throw new UnsupportedOperationException();
    }

    String addRequirement(PDF pdf, OutputProfile profile) throws UnsupportedOperationException {
      throw new UnsupportedOperationException();
    }

    /**
     * Remove the Document-level actions of the given types (all types if null).
     * If openonly is true, the Open action is kept.
     */
    protected final int removePDFActions(PDF pdf, boolean openonly, String[] types) {
      // Only Event.OPEN counts as the open event here; with openonly true it is kept, and every
      // other document action may be removed. Named actions other than the four page-navigation
      // ones are matched as "Named:Other" so OtherNamedAction can target them. For example,
      // "Named:Print" becomes "Named:Other", while "Named:NextPage" stays as it is.
      int count = 0;
      for (int i=0;i<Event.ALL.length;i++) {
        PDFAction pa = pdf.getAction(Event.ALL[i]);
        if (pa!=null) {
          boolean remtype = types!=null;
          boolean remopen = Event.ALL[i]!=Event.OPEN;
          String type = pa.getType();
          if (type.startsWith("Named") && type.equals("Named:NextPage")==false && type.equals("Named:PrevPage")==false && type.equals("Named:FirstPage")==false && type.equals("Named:LastPage")==false)
            type = "Named:Other";
          // remtype ends false when the action should be removed: either types is null, or the
          // action's type equals the type tested. Every caller in this class passes null or a
          // one-element array.
          for (int k=0;remtype && k<types.length;k++)
            remtype= !type.equals(types[k]);
          if ((!openonly || remopen) && !remtype) {
            pdf.setAction(Event.ALL[i], null);
            count ++;
          }
        }
      }
      return count;
    }

    /**
     * Remove the page actions of the given types (all types if null)
     */
    protected final int removePageActions(PDF pdf, boolean openonly, String[] types) {
      int count = 0;
      int pages = pdf.getNumberOfPages();
      for (int i=0;i<pages;i++) {
        PDFPage page = pdf.getPage(i);
        for (int e=0;e<Event.ALL.length;e++) {
          PDFAction pa = page.getAction(Event.ALL[e]);
          if (pa!=null) {
            boolean remtype = types!=null;
            // Page actions have no open-only exemption. remopen is always true, so openonly does
            // not change what is removed.
            boolean remopen = true;
            String type = pa.getType();
            if (type.startsWith("Named") && type.equals("Named:NextPage")==false && type.equals("Named:PrevPage")==false && type.equals("Named:FirstPage")==false && type.equals("Named:LastPage")==false)
              type = "Named:Other";
            for (int k=0;remtype && k<types.length;k++)
              remtype= !type.equals(types[k]);
            if ((!openonly || remopen) && !remtype) {
              page.setAction(Event.ALL[e], null);
              count ++;
            }
          }
        }
      }
      return count;
    }

    /**
     * Remove the form field actions of the given types (all types if null)
     */
    protected final int removeFieldActions(PDF pdf, boolean openonly, String[] types) {
      int count = 0;
      // Form-field actions are visited only when the catalog has an AcroForm entry.
      if (pdf.getDictionary("Root").containsKey2("AcroForm")) {
        Map map = pdf.getForm().getElements();
        Iterator<FormElement> iter = map.values().iterator();
        while (iter.hasNext()) {
          FormElement el = iter.next();
          for (int i=0;i<Event.ALL.length;i++) {
            PDFAction pa = el.getAction(Event.ALL[i]);
            if (pa!=null) {
              boolean remtype = types!=null;
              boolean remopen = true;
              String type = pa.getType();
              if (type.startsWith("Named") && type.equals("Named:NextPage")==false && type.equals("Named:PrevPage")==false && type.equals("Named:FirstPage")==false && type.equals("Named:LastPage")==false)
                type = "Named:Other";
              for (int k=0;remtype && k<types.length;k++)
                remtype= !type.equals(types[k]);
              if ((!openonly || remopen) && !remtype) {
                el.setAction(Event.ALL[i], null);
                count ++;
              }
            }
          }
        }
      }
      return count;
    }

    /**
     * Remove the actions of the given types (all types if null) from widget
     * annotations and, unless allowannot is true, from link annotations
     */
    protected final int removeAnnotationActions(PDF pdf, boolean openonly, String[] types, boolean allowannot) {
      int count = 0;
      int pages = pdf.getNumberOfPages();
      for (int i=0;i<pages;i++) {
        PDFPage page = pdf.getPage(i);
        List annots = page.getAnnotations();
        for (int k=0;k<annots.size();k++) {
          PDFAnnotation annot = (PDFAnnotation)annots.get(k);
          if (annot instanceof WidgetAnnotation) {
            for (int e=0;e<Event.ALL.length;e++) {
              PDFAction pa = ((WidgetAnnotation)annot).getAction(Event.ALL[e]);
              if (pa!=null) {
                boolean remtype = types!=null;
                boolean remopen = true;
                String type = pa.getType();
                if (type.startsWith("Named") && type.equals("Named:NextPage")==false && type.equals("Named:PrevPage")==false && type.equals("Named:FirstPage")==false && type.equals("Named:LastPage")==false)
                  type = "Named:Other";
                for (int j=0;remtype && j<types.length;j++)
                  remtype= !type.equals(types[j]);
                if ((!openonly || remopen) && !remtype) {
                  ((WidgetAnnotation)annot).setAction(Event.ALL[e], null);
                  count ++;
                }
              }
            }
          } else if (allowannot==false && annot instanceof AnnotationLink) {
            PDFAction pa = ((AnnotationLink)annot).getAction();
            if (pa!=null) {
              boolean remtype = types!=null;
              boolean remopen = false;
              String type = pa.getType();
              if (type.startsWith("Named") && type.equals("Named:NextPage")==false && type.equals("Named:PrevPage")==false && type.equals("Named:FirstPage")==false && type.equals("Named:LastPage")==false)
                type = "Named:Other";
              for (int j=0;remtype && j<types.length;j++)
                remtype= !type.equals(types[j]);
              if ((!openonly || remopen) && !remtype) {
                ((AnnotationLink)annot).setAction(null);
                count ++;
              }
            }
          }
        }
      }
      return count;
    }

    /**
     * Remove all Bookmark-level actions
     */
    protected int removeBookmarkActions(List bookmarks) {
      int count = 0;
      for (int i=0;i<bookmarks.size();i++) {
        PDFBookmark bm = (PDFBookmark)bookmarks.get(i);
        if (bm.getAction()!=null) {
          bm.setAction(null);
          count ++;
        }
        count += removeBookmarkActions(bm.getBookmarks());
      }
      return count;
    }

    /**
     * These two must stay declared above the first Feature constant. Static fields initialise in
     * textual order, and every Feature constructor adds itself to registry and takes the next
     * ordinal. Moved below the constants, registry would still be null when the first constant is
     * built, and the class would fail to initialise.
     */
    private static int nextOrdinal = 0;
    static List registry = new ArrayList();

    /**
     * The PDF states that it is version 1.0
     */
    public static final Feature PDFVersion10 = new Feature("PDF version is 1.0", "The PDF header describes this document as version 1.0", 0, true);

    /**
     * The PDF states that it is version 1.1
     */
    public static final Feature PDFVersion11 = new Feature("PDF version is 1.1", "The PDF header describes this document as version 1.1", 1, true);

    /**
     * The PDF states that it is version 1.2
     */
    public static final Feature PDFVersion12 = new Feature("PDF version is 1.2", "The PDF header describes this document as version 1.2", 2, true);

    /**
     * The PDF states that it is version 1.3
     */
    public static final Feature PDFVersion13 = new Feature("PDF version is 1.3", "The PDF header describes this document as version 1.3", 3, true) {
      // Only a warning text is returned and the document is not changed here; tryRemove still
      // clears the set flag. PDFVersion14 to PDFVersion18 behave the same way.
      String removeViolation(PDF pdf, OutputProfile profile) {
        return "Version number will be downgraded";
      }
    };
    /**
     * The PDF states that it is version 1.4.
     */
    public static final Feature PDFVersion14 = new Feature("PDF version is 1.4", "The PDF header describes this document as version 1.4", 4, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        return "Version number will be downgraded";
      }
    };
    /**
     * The PDF states that it is version 1.5.
     */
    public static final Feature PDFVersion15 = new Feature("PDF version is 1.5", "The PDF header describes this document as version 1.5", 5, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        return "Version number will be downgraded";
      }
    };
    /**
     * The PDF states that it is version 1.6.
     */
    public static final Feature PDFVersion16 = new Feature("PDF version is 1.6", "The PDF header describes this document as version 1.6", 6, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        return "Version number will be downgraded";
      }
    };
    /**
     * The PDF states that it is version 1.7.
     */
    public static final Feature PDFVersion17 = new Feature("PDF version is 1.7", "The PDF header describes this document as version 1.7", 7, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        return "Version number will be downgraded";
      }
    };
    /**
     * The PDF states that it is version 1.8.
     */
    static final Feature PDFVersion18 = new Feature("PDF version is 1.8", "The PDF header describes this document as version 1.8", 8, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        return "Version number will be downgraded";
      }
    };

    /**
     * The PDF has a Document ID, which is the recommended practice for all PDFs.
     */
    public static final Feature HasDocID = new Feature("Document ID is set", "The PDF has a Document ID set. This is the recommended practice for all PDFs", 0, true);

    /**
     * The document Info Dictionary has a Title set
     */
    public static final Feature HasTitle = new Feature("Title set", "The PDF Info Dictionary specifies a Title", 0, true);

    /**
     * The document Info Dictionary has an Author set
     */
    public static final Feature HasAuthor = new Feature("Author set", "The PDF Info Dictionary specifies a document Author", 0, true);

    /**
     * The document Info Dictionary has a Subject set
     */
    public static final Feature HasSubject = new Feature("Subject set", "THe PDF Info Dictionary specifies a document Subject", 0, true);

    /**
     * The document Info Dictionary has a Producer set.
     */
    public static final Feature HasProducer = new Feature("Producer set", "The PDF Info Dictionary specifies the software that produced the PDF", 0, true);

    /**
     * The document Info Dictionary has a Creator set.
     */
    public static final Feature HasCreator = new Feature("Creator set", "The PDF Info Dictionary specifies the software that created the PDF", 0, true);

    /**
     * The document Info Dictionary has a CreationDate set
     */
    public static final Feature HasCreationDate = new Feature("Creation Date set", "The PDF Info Dictionary specifies the date the PDF was first created", 0, true);

    /**
     * The document Info Dictionary has a ModDate set.
     * This is the recommended practice in all PDFs.
     */
    public static final Feature HasModDate = new Feature("Last Modified Date set", "The PDF Info Dictionary specifies the date the PDF was last modified. This is the recommended practice for all PDFs", 0, true);

    /**
     * The document Info Dictionary has the Trapped
     * flag set. This is required by both PDF/A and PDF/X.
     */
    public static final Feature HasTrapped = new Feature("Trapped set", "The PDF Info Dictionary specifies if the PDF has been trapped. This is required for PDF/X and PDF/A", 0, true);

    /**
     * The document has been Linearized.
     */
    public static final Feature Linearized = new Feature("Linearized", "The PDF has been Linearized (also known as \"optimized for web\")", 0, true) {
      // Linearized, MultipleRevisions and the compression and merge features override isAlwaysSet
      // to return true.
      boolean isAlwaysSet() {
        return true;
      }
    };

    /**
     * The PDF is composed of multiple revisions.
     */
    public static final Feature MultipleRevisions = new Feature("Multiple Revisions", "The PDF has multiple revisions", 0, true) {
      boolean isAlwaysSet() {
        return true;
      }
    };

    /**
     * The PDF has been saved with a standard, uncompressed XRef table.
     */
    public static final Feature UncompressedXRef = new Feature("Regular XRef table", "The PDF has an uncompressed XRef table, suitable for Acrobat 5.0 and earlier", 0, true);

    /**
     * The PDF has been saved with a compressed XRef table, meaning that it may not
     * be viewable by Acrobat 5.0 or earlier. 
     */
    public static final Feature CompressedXRef = new Feature("Compressed XRef table", "The PDF has a compressed XRef table and cannot be loaded by Acrobat 5.0 or earlier", 5, true) {
      // Returns null, so tryRemove clears the flag without reporting a warning.
      String removeViolation(PDF pdf, OutputProfile profile) {
        pdf.removeKey("Filter");
        pdf.removeKey("DecodeParms");
        return null;
      }
    };

    /**
     * The PDF has Bookmarks
     */
    public static final Feature Bookmarks = new Feature("Bookmarks", "The PDF has a BookMark tree", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        // Only the catalog's Outlines entry is removed.
        pdf.getDictionary("Root").remove2("Outlines");
        return null;
      }
      String addRequirement(PDF pdf, OutputProfile profile) {
        // The return value is discarded; the call is made only for its effect on the document.
        pdf.getBookmarks();
        return null;
      }
    };

    /**
     * The PDF has PageLabels
     */
    public static final Feature PageLabels = new Feature("PageLabels", "The PDF has page labels", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        pdf.getDictionary("Root").remove2("PageLabels");
        return null;
      }
    };

    /**
     * The PDF has one or more Articles. Articles are sometimes called "Threads" by Acrobat
     */
    public static final Feature Articles = new Feature("Document has Articles", "The PDF has \"Articles\" (sometimes called \"Threads\")", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        pdf.getDictionary("Root").remove2("Threads");
        return null;
      }
    };

    /**
     * The PDF is a "Tagged PDF" and contains structural information.
     */
    public static final Feature TaggedPDF = new Feature("PDF is Tagged", "The PDF is a \"Tagged PDF\" and contains structural information", 0, true);

    /**
     * The natural language of the document is specified.
     */
    public static final Feature LanguageSpecified = new Feature("Document has Language specified", "The PDF has a natural langauge specified", 0, true);

    /**
     * LiveCycle Reader Extensions are used, typically to allow additional features in Acrobat Reader.
     */
    public static final Feature ReaderExtensions = new Feature("Reader Extensions", "The PDF contains Reader Extensions. These are usually added by LiveCycle and grant additional rights on the document if used in Acrobat Reader, such as the filling of forms.", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        // Both UR and UR3 are removed from the catalog's Perms dictionary.
        pdf.getDictionary("Root").getDictionary("Perms").remove2("UR");
        pdf.getDictionary("Root").getDictionary("Perms").remove2("UR3");
        return null;
      }
    };

    /**
     * An XMP Metadata Object is stored in the PDF
     */
    public static final Feature XMPMetaData = new Feature("XMP Metadata", "The PDF includes XMP metadata", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        // Only the catalog's Metadata entry is removed.
        pdf.getDictionary("Root").remove2("Metadata");
        return null;
      }
    };

    /**
     * The XMP Metadata doesn't match the XMP specification.
     */
    public static final Feature BadXMPMetaData = new Feature("Metadata does not match XMP format", "The PDF contains XMP metadata that does not match the XMP specification. This is not allowed in PDF/A", 0, true);

    /**
     * The PDF contains Actions on the document, pages, form fields or annotations.
     */
    public static final Feature Actions = new Feature("Actions", "The PDF contains Actions (possibly on bookmarks, pages, annotations or the PDF itself). Actions are not allowed under PDF/X", 0, false) {
      // Message example: a=2 and c=1 give "2 pdf, 1 field action(s) were removed"; substring drops
      // the trailing ", ". When nothing was removed the result is null, so no warning is reported.
      String removeViolation(PDF pdf, OutputProfile profile) {
        int a = removePDFActions(pdf, false, null);
        int b = removePageActions(pdf, false, null);
        int c = removeFieldActions(pdf, false, null);
        int d = removeAnnotationActions(pdf, false, null, false);
        String s = "";
        if (a!=0)
          s = s+a+" pdf, ";
        if (b!=0)
          s = s+b+" page, ";
        if (c!=0)
          s = s+c+" field, ";
        if (d!=0)
          s = s+d+" widget, ";
        return s.length()==0 ? null : s.substring(0, s.length()-2)+" action(s) were removed";
      }
    };

    /**
     * The PDF contains additional actions.
     */
    public static final Feature AdditionalActions = new Feature("AdditionalActions", "The PDF contains additional actions (possibly on pages, annotations or the PDF itself). Additional Actions are not allowed under PDF/X", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        // openonly true keeps the document's OPEN action. Page and field removal ignore openonly,
        // and annotations are called with false, so that OPEN action is the only one that
        // survives.
        int a = removePDFActions(pdf, true, null);
        int b = removePageActions(pdf, true, null);
        int c = removeFieldActions(pdf, true, null);
        int d = removeAnnotationActions(pdf, false, null, false);
        String s = "";
        if (a!=0)
          s = s+a+" pdf, ";
        if (b!=0)
          s = s+b+" page, ";
        if (c!=0)
          s = s+c+" field, ";
        if (d!=0)
          s = s+d+" widget, ";
        return s.length()==0 ? null : s.substring(0, s.length()-2)+" action(s) were removed";
      }
    };

    static final Feature ActionsOnDocument = new Feature("ActionsOnDocument", "The PDF contains actions on the Document itself", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        // Always returns text, so a warning is reported even when the count is 0.
        return removePDFActions(pdf, false, null)+" Document action(s) were removed";
      }
    };

    static final Feature ActionsOnPages = new Feature("ActionsOnPages", "The PDF contains actions that are run when a page is opened, displayed or closed", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        return removePageActions(pdf, false, null)+" Document action(s) were removed";
      }
    };

    static final Feature ActionsOnWidgets = new Feature("ActionsOnWidgets", "The PDF contains actions on a Form Widget Annotation", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        // allowannot is true, so only widget actions are removed and link annotations are
        // untouched.
        return removeAnnotationActions(pdf, false, null, true)+" Widget action(s) were removed";
      }
    };

    static final Feature ActionsOnFields = new Feature("ActionsOnFields", "The PDF contains actions on a Form Field", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        return removeFieldActions(pdf, false, null)+" Field action(s) were removed";
      }
    };

    /**
     * One or more Actions are used with a bookmark.
     */
    public static final Feature ActionsInBookmarks = new Feature("Actions in Bookmarks", "The PDF contains actions to be run when a bookmark is activated", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        return removeBookmarkActions(pdf.getBookmarks())+" action(s) were removed";
      }
    };

    /**
     * JavaScript is used in the PDF, either on the Document or in actions.
     */
    public static final Feature JavaScript = new Feature("JavaScript", "The PDF contains JavaScript. This isn't allowed under PDF/X or PDF/A", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        String[] js = { "JavaScript" };
        // Document-level JavaScript is cleared first and is not counted. A document whose only
        // script was document-level therefore returns null, and no warning is reported.
        pdf.setJavaScript(null);
        int a = removePDFActions(pdf, false, js);
        int b = removePageActions(pdf, false, js);
        int c = removeFieldActions(pdf, false, js);
        int d = removeAnnotationActions(pdf, false, js, false);
        String s = "";
        if (a!=0)
          s = s+a+" pdf, ";
        if (b!=0)
          s = s+b+" page, ";
        if (c!=0)
          s = s+c+" field, ";
        if (d!=0)
          s = s+d+" widget, ";
        return s.length()==0 ? null : s.substring(0, s.length()-2)+" JavaScript action(s) were removed";
      }
    };

    /**
     * A Launch action, typically used to run an external program, is used in
     * the PDF.
     */
    static final Feature LaunchAction = new Feature("Launch Action", "The PDF contains a \"Launch\" action, typically used to run an external program", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        String[] launch = { "Launch" };
        int a = removePDFActions(pdf, false, launch);
        int b = removePageActions(pdf, false, launch);
        int c = removeFieldActions(pdf, false, launch);
        int d = removeAnnotationActions(pdf, false, launch, false);
        String s = "";
        if (a!=0)
          s = s+a+" pdf, ";
        if (b!=0)
          s = s+b+" page, ";
        if (c!=0)
          s = s+c+" field, ";
        if (d!=0)
          s = s+d+" widget, ";
        return s.length()==0 ? null : s.substring(0, s.length()-2)+" Launch action(s) were removed";
      }
    };

    /**
     * A Sound action, used to play an audio sample, is used in the PDF.
     */
    static final Feature SoundAction = new Feature("Sound Action", "The PDF contains a Sound action to play an audio sample", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        String[] sound = { "Sound" };
        int a = removePDFActions(pdf, false, sound);
        int b = removePageActions(pdf, false, sound);
        int c = removeFieldActions(pdf, false, sound);
        int d = removeAnnotationActions(pdf, false, sound, false);
        String s = "";
        if (a!=0)
          s = s+a+" pdf, ";
        if (b!=0)
          s = s+b+" page, ";
        if (c!=0)
          s = s+c+" field, ";
        if (d!=0)
          s = s+d+" widget, ";
        return s.length()==0 ? null : s.substring(0, s.length()-2)+" Sound action(s) were removed";
      }
    };

    /**
     * A Movie action, used to play an embedded video clip, is used in the PDF.
     */
    static final Feature MovieAction = new Feature("Movie Action", "The PDF contains a Movie action, to play an embedded video clip", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        String[] movie = { "Movie" };
        int a = removePDFActions(pdf, false, movie);
        int b = removePageActions(pdf, false, movie);
        int c = removeFieldActions(pdf, false, movie);
        int d = removeAnnotationActions(pdf, false, movie, false);
        String s = "";
        if (a!=0)
          s = s+a+" pdf, ";
        if (b!=0)
          s = s+b+" page, ";
        if (c!=0)
          s = s+c+" field, ";
        if (d!=0)
          s = s+d+" widget, ";
        return s.length()==0 ? null : s.substring(0, s.length()-2)+" Movie action(s) were removed";
      }
    };

    /**
     * An ImportData action, used to import external data into the form, is used in the PDF.
     */
    static final Feature ImportDataAction = new Feature("ImportData Action", "The PDF contains an ImportData action, used to import external data from a file into the PDF form", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        String[] importdata = { "FormImportData" };
        int a = removePDFActions(pdf, false, importdata);
        int b = removePageActions(pdf, false, importdata);
        int c = removeFieldActions(pdf, false, importdata);
        int d = removeAnnotationActions(pdf, false, importdata, false);
        String s = "";
        if (a!=0)
          s = s+a+" pdf, ";
        if (b!=0)
          s = s+b+" page, ";
        if (c!=0)
          s = s+c+" field, ";
        if (d!=0)
          s = s+d+" widget, ";
        return s.length()==0 ? null : s.substring(0, s.length()-2)+" ImportData action(s) were removed";
      }
    };

    /**
     * A ResetForm action, used to reset the form, is used in the PDF.
     */
    static final Feature ResetFormAction = new Feature("ResetForm Action", "The PDF contains an action that resets the internal form", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        String[] resetform = { "FormReset" };
        int a = removePDFActions(pdf, false, resetform);
        int b = removePageActions(pdf, false, resetform);
        int c = removeFieldActions(pdf, false, resetform);
        int d = removeAnnotationActions(pdf, false, resetform, false);
        String s = "";
        if (a!=0)
          s = s+a+" pdf, ";
        if (b!=0)
          s = s+b+" page, ";
        if (c!=0)
          s = s+c+" field, ";
        if (d!=0)
          s = s+d+" widget, ";
        return s.length()==0 ? null : s.substring(0, s.length()-2)+" ResetForm action(s) were removed";
      }
    };

    /**
     * A named action other than NextPage, PrevPage, FirstPage or LastPage is used in the PDF.
     */
    static final Feature OtherNamedAction = new Feature("Other Named Action", "The PDF contains a named action that is not guaranteed to be supported by all viewers", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        String[] namedother = { "Named:Other" };
        int a = removePDFActions(pdf, false, namedother);
        int b = removePageActions(pdf, false, namedother);
        int c = removeFieldActions(pdf, false, namedother);
        int d = removeAnnotationActions(pdf, false, namedother, false);
        String s = "";
        if (a!=0)
          s = s+a+" pdf, ";
        if (b!=0)
          s = s+b+" page, ";
        if (c!=0)
          s = s+c+" field, ";
        if (d!=0)
          s = s+d+" widget, ";
        return s.length()==0 ? null : s.substring(0, s.length()-2)+" non-standard named action(s) were removed";
      }
    };

    /**
     * One or more Annotations exist on the PDF pages.
     */
    public static final Feature Annotations = new Feature("Annotations", "The PDF contains Annotations on one or more page", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          // Counted before clear(), which empties the page's annotation list.
          count += a.size();
          a.clear();
        }
        return count+" annotation(s) were removed";
      }
    };

    /**
     * One or more Annotations lie inside the visible area of the page.
     * This is not allowed in PDF/X
     */
    public static final Feature AnnotationsInPage = new Feature("Annotations inside PageBox", "The PDF contains annotations inside the visible area of the page. This is not allowed in PDF/X", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        int all = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          // The first box that exists is used, in the order Art, Trim, Bleed, Crop, Media. A page
          // with none of them is skipped and does not add to all.
          float[] box = page.getBox("Art");
          if (box==null)
            box = page.getBox("Trim");
          if (box==null)
            box = page.getBox("Bleed");
          if (box==null)
            box = page.getBox("Crop");
          if (box==null)
            box = page.getBox("Media");
          if (box!=null) {
            List annots = page.getAnnotations();
            all += annots.size();
            for (int k=0;k<annots.size();k++) {
              PDFAnnotation annot = (PDFAnnotation)annots.get(k);
              String type = annot.getType();
              // TrapNet and PrinterMark annotations are kept even when they lie inside the box.
              if (type.equals("TrapNet") || type.equals("PrinterMark"))
                continue;
              float[] bb = annot.getRectangle();
              // The rectangle corners are first put into low/high order; for example,
              // [100,50,20,10] becomes [20,10,100,50].
              if (bb[0] > bb[2]) {
                float f = bb[0];
                bb[0] = bb[2];
                bb[2] = f;
              }
              if (bb[1] > bb[3]) {
                float f = bb[1];
                bb[1] = bb[3];
                bb[3] = f;
              }
              // The comparisons are strict, so an annotation that only touches the box edge is
              // kept. With box [0,0,612,792], the rectangle [612,0,700,50] stays, because 612 <
              // 612 is false.
              if (bb[2] > box[0] && bb[0] < box[2] && bb[3] > box[1] && bb[1] < box[3]) {
                // k-- keeps the index on the element that shifted into slot k after the removal.
                annots.remove(k--);
                count++;
              }
            }
          }
        }
        return count+" of "+all+" annotation(s) were removed";
      }
    };

    /**
     * One or more Movie annotations exist in the PDF.
     */
    public static final Feature AnnotationMovie = new Feature("Movie Annotation", "The PDF contains a Movie annotation", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          for (int k=0;k<a.size();k++) {
            PDFAnnotation annot = (PDFAnnotation)a.get(k);
            if (annot.getType().equals("Movie")) {
              // The same k-- step keeps the walk from skipping the next annotation.
              a.remove(k--);
              count++;
            }
          }
        }
        return count+" Movie annotation(s) were removed";
      }
    };

    /**
     * One or more Sound annotations, used to play back
     * audio, exist in the PDF
     */
    public static final Feature AnnotationSound = new Feature("Sound Annotation", "The PDF contains an annotaiton that plays an Audio clip", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          for (int k=0;k<a.size();k++) {
            PDFAnnotation annot = (PDFAnnotation)a.get(k);
            if (annot.getType().equals("Sound")) {
              a.remove(k--);
              count++;
            }
          }
        }
        return count+" Sound annotation(s) were removed";
      }
    };

    /**
     * A TrapNet annotation that is invalid for PDF/X is used in the PDF.
     */
    public static final Feature BadTrapNetAnnotation = new Feature("TrapNet Annotation not OK for PDF/X", "The PDF contains a TrapNet annotation which is invalid for PDF/X", 0, false);

    /**
     * One or more annotations are possibly translucent.
     */
    public final static Feature AnnotationTransparency = new Feature("Annotation Transparency", "The PDF contains annotations that are possibly translucent", 4, false);

    /**
     * At least one annotation has the Print flag turned off.
     */
    public final static Feature AnnotationPrintFlagNotSet = new Feature("Annotation Print flag not set", "The PDF contains an annotation that is displays on screen but will not print", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          for (int k=0;k<a.size();k++) {
            PDFAnnotation annot = (PDFAnnotation)a.get(k);
            // Bit positions follow the PDF annotation flags numbered from 1: 1 Invisible, 2
            // Hidden, 3 Print, 4 NoZoom, 5 NoRotate, 6 NoView.
            if (annot.isFlagSet(3)==false) {
              annot.setFlagBit(3, true);
              count++;
            }
          }
        }
        return count+" annotation(s) PrintFlag were set"; 
      }
    };

    /**
     * At least one annotation is hidden when displayed on screen, but not when printed
     */
    public final static Feature AnnotationHiddenFlagSet = new Feature("Annotation Hidden flag is set", "The PDF contains an annotaiton that appears in print but not on screen", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          for (int k=0;k<a.size();k++) {
            PDFAnnotation annot = (PDFAnnotation)a.get(k);
            if (annot.isFlagSet(2)) { 
              annot.setFlagBit(2, false);
              count++;
            }
          }
        }
        return count+" annotation(s) HiddenFlag were turned off"; 
      }
    };

    /**
     * At least one annotation is marked as Invisible.
     */
    public final static Feature AnnotationInvisibleFlagSet = new Feature("Annotation Invisible flag is set", "The PDF contains an Annotation that has been marked as invisible", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          for (int k=0;k<a.size();k++) {
            PDFAnnotation annot = (PDFAnnotation)a.get(k);
            if (annot.isFlagSet(1)) { 
              annot.setFlagBit(1, false);
              count++;
            }
          }
        }
        return count+" annotation(s) InvisibleFlag were turned off"; 
      }
    };

    /**
     * At least one annotation has the NoView flag set.
     */
    public final static Feature AnnotationNoViewFlagSet = new Feature("Annoation NoView flag set", "The PDF contains an annotation with the NoView flag set", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          for (int k=0;k<a.size();k++) {
            PDFAnnotation annot = (PDFAnnotation)a.get(k);
            if (annot.isFlagSet(6)) { 
              annot.setFlagBit(6, false);
              count++;
            }
          }
        }
        return count+" annotation(s) NoViewFlag were turned off"; 
      }
    }; 

    /**
     * At least one Text Annotation does not have the NoZoom flag set.
     */
    public final static Feature AnnotationTextNoZoomFlagNotSet = new Feature("Text Annotation NoZoom flag not set", "The PDF contains a Text annotation that does not zoom to match the page size", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          for (int k=0;k<a.size();k++) {
            PDFAnnotation annot = (PDFAnnotation)a.get(k);
            // Only AnnotationText instances are changed; other annotation types keep their NoZoom
            // and NoRotate bits.
            if (annot instanceof AnnotationText) { 
              if (annot.isFlagSet(4)==false) {
                annot.setFlagBit(4, true);
                count++;
              }
            }
          }
        }
        return count+" text annotation(s) NoZoomFlag were set"; 
      }
    };

    /**
     * At least one Text Annotation does not have the NoRotate flag set.
     */
    public final static Feature AnnotationTextNoRotateFlagNotSet = new Feature("Text Annotation NoRotate flag not set", "The PDF contains a Text annotation that does not rotate to match the page", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          for (int k=0;k<a.size();k++) {
            PDFAnnotation annot = (PDFAnnotation)a.get(k);
            if (annot instanceof AnnotationText) { 
              if (annot.isFlagSet(5)==false) {
                annot.setFlagBit(5, true);
                count++;
              }
            }
          }
        }
        return count+" text annotation(s) NoRotateFlag were set"; 
      }
    };

    /**
     * At least one annotation has multiple appearance streams, which is
     * not allowed in PDF/A-1
     */
    public final static Feature AnnotationWithMultipleAppearances = new Feature("Annotation contains multiple appearance streams", "The PDF contains an annotation with multiple appearance streams", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          for (int k=0;k<a.size();k++) {
            PDFDictionary ap = ((PDFAnnotation)a.get(k)).getDictionary("AP");
            if (ap!=null) {
              // The keys are copied to an array before anything is removed, so the dictionary is
              // not changed while being walked. Only N survives, and count is per annotation, not
              // per removed entry.
              Object[] states = ap.keys().toArray();
              if (states.length>1) {
                count++;
                for (int j=0;j<states.length;j++) {
                  String state = (String)states[j];
                  if (state.equals("N")==false)
                    ap.remove2(state);
                }
              }
            }
          }
        }
        return count+" annotation(s) had appearance streams removed";
      }
    };

    /**
     * One or more Link annotations that are not rectangular exist in the PDF
     */
    static final Feature NonRectangularLinkAnnotation = new Feature("Non-rectangular link annotations", "The PDF contains a Link annotation that is not rectangular", 0, false);

    /**
     * One or more Embedded Files exists in the PDF, either in the Document itself or as an Annotation.
     */
    public static final Feature EmbeddedFiles = new Feature("Embedded Files", "The PDF contains an embedded file, embedded either directly in the PDF or as an Annotation", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        // The Names dictionary is entered only when present. Page-level AnnotationFile annotations
        // are removed as well, and the message is returned even when nothing was found.
        if (pdf.getDictionary("Root").containsKey2("Names"))
          pdf.getDictionary("Root").getDictionary("Names").remove2("EmbeddedFiles");
        int pages = pdf.getNumberOfPages();
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          List a = page.getAnnotations();
          for (int k=0;k<a.size();k++) {
            if (a.get(k) instanceof AnnotationFile)
              a.remove(k--);
          }
        }
        return "All Embedded files were removed";
      }
    };

    /**
     * Neither the TrimBox or ArtBox exist in the PDF. One of these boxes is required in PDF/X.
     */
    public static final Feature MissingTrimAndArtBox = new Feature("TrimBox/ArtBox is missing", "The PDF is missing both the Art and Trim boxes. This is not allowed in PDF/X", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          float[] box = page.getBox("Trim");
          float[] artbox = page.getBox("Art");
          // A TrimBox is made only when neither Trim nor Art exists, copied from the CropBox or
          // else the MediaBox. For example, Crop [0,0,595,842] gives Trim [0,0,595,842].
          if (box==null && artbox==null) {
            box = page.getBox("Crop");
            if (box==null)
              box = page.getBox("Media");
            page.setBox("Trim", box[0], box[1], box[2], box[3]);
            count++;
          }
        }
        return "TrimBox was created to match Crop or Media Box on "+count+" page(s)";
      }
    };

    /**
     * Both the ArtBox and TrimBox are set, which is not allowed under PDF/X.
     */
    public static final Feature BothTrimAndArtBox = new Feature("Both ArtBox/TrimBox specified", "The PDF has both the Art and Trim boxes specified. This is not allowed under PDF/X", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int pages = pdf.getNumberOfPages();
        int count = 0;
        for (int i=0;i<pages;i++) {
          PDFPage page = pdf.getPage(i);
          float[] box = page.getBox("Art");
          // Only pages with both boxes change. The TrimBox is kept, and the ArtBox is written as
          // 0,0,0,0.
          if (box!=null && page.getBox("Trim")!=null) {
            page.setBox("Art", 0,0,0,0);
            count ++;
          }
        }
        return "ArtBox was removed on "+count+" page(s)";
      }
    };

    /**
     * The PDF has optional content
     */
    public static final Feature OptionalContent = new Feature("Optional Content", "The PDF has Optional content, which is not allowed under PDF/X or PDF/A", 5, false) {
    };

    /**
     * The PDF has a page where the box nesting order is invalid.
     */
    public static final Feature BadBoxNesting = new Feature("PageBoxes not nested properly", "The PDF contains a page where the box nesting order is invalid", 0, false);

    /**
     * The PDF contains streams using the Flate compression algorithm.
     */
    public final static Feature FilterFlate = new Feature("Flate Compression used", "The PDF contains data compressed with the Flate compression algorithm", 0, false);

    /**
     * The PDF contains streams using the CCITT compression algorithm.
     */
    public final static Feature FilterCCITT = new Feature("CCITT Compression used", "The PDF contains data (always 1-bit image data) compressed with the CCITT compression algorithm", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) throws UnsupportedOperationException {
        int result = 0;
        Iterator i = pdf.getXref().entryIterator();
        while (i.hasNext()) {
          PDFObject o = ((XRefTable.XRefEntry)i.next()).getObject();
          if (o instanceof PDFStream) {
            // The filter chain is packed four bits per filter and read from the lowest nibble. For
            // example, 0x62 gives 2, then 6, and the loop stops at 0. Every stream in the xref is
            // visited, and result counts matching codes, not distinct streams.
            int filters = PDFStream.toInt(((PDFStream)o).getDict().get2("Filter"));
            while (filters > 0) {
              int filter = filters & 0xF;
              if (filter == 2) {
                ((PDFStream)o).recompress(new PDFName("FlateDecode"));
                result++;
              }
              filters /= 0x10;
            }
          }
        }
        return result+" CCITT streams were recompressed with Flate";
      }
    };
    
    /**
     * A ASCII85 filter is used in the PDF.
     */
    public final static Feature FilterASCII85 = new Feature("ASCII85 Filter used", "The PDF contains ASCII85 encoded data", 0, false);
    
    /**
     * An ASCIIHex filter is used in the PDF.
     */
    public final static Feature FilterASCIIHex = new Feature("ASCIIHEX Filter used", "The PDF contains ASCIIHex encoded data", 0, false);
    
    /**
     * An RLE filter is used in the PDF.
     */
    public final static Feature FilterRLE = new Feature("RunLength Compression used", "The PDF contains Run-Length compressed data", 0, false);
    
    /**
     * LZW is a compression mechanism which is sometimes problematic
     */
    public final static Feature FilterLZW = new Feature("LZW Compression used", "The PDF contains LZW compressed data. This is not supported by some workflows and should be replaced by Flate where possible", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) throws UnsupportedOperationException {
        int result = 0;
        Iterator i = pdf.getXref().entryIterator();
        while (i.hasNext()) {
          PDFObject o = ((XRefTable.XRefEntry)i.next()).getObject();
          if (o instanceof PDFStream) {
            int filters = PDFStream.toInt(((PDFStream)o).getDict().get2("Filter"));
            while (filters > 0) {
              int filter = filters & 0xF;
              if (filter == 6) {
                ((PDFStream)o).recompress(new PDFName("FlateDecode"));
                result++;
              }
              filters /= 0x10;
            }
          }
        }
        return result+" LZW streams were recompressed with Flate";
      }
    };

    /**
     * An external (File) filter is used in the PDF.
     */
    public final static Feature FFilter = new Feature("File Compression used", "The PDF contains streams with an external File Filter, not allowed by PDF/A", 0, false);

    /**
     * DCT (JPEG) compression is used in the PDF
     */
    public final static Feature FilterDCT = new Feature("JPEG Compression used", "The PDF contains images compressed with the DCT (JPEG) compression", 0, false);

    /**
     * JPX (JPEG-2000) compression is used in the PDF.
     * It requires Acrobat 6.
     */
    public final static Feature FilterJPX = new Feature("JPX Compression", "The PDF contains images compressed with JPEG-2000 compression", 5, false) {
      String removeViolation(PDF pdf, OutputProfile profile) throws UnsupportedOperationException {
        int result = 0;
        Iterator i = pdf.getXref().entryIterator();
        while (i.hasNext()) {
          PDFObject o = ((XRefTable.XRefEntry)i.next()).getObject();
          if (o instanceof PDFStream) {
            int filters = PDFStream.toInt(((PDFStream)o).getDict().get2("Filter"));
            while (filters > 0) {
              int filter = filters & 0xF;
              if (filter == 9) {
                ((PDFStream)o).recompress(new PDFName("FlateDecode"));
                result++;
              }
              filters /= 0x10;
            }
          }
        }
        return result+" JPX streams were recompressed with Flate";
      }
    };

    /**
     * JBIG2 compression is used in the PDF.
     * It requires Acrobat 5.
     */
    public final static Feature FilterJBIG2 = new Feature("JBIG2 Compression used", "The PDF contains 1-bit images compressed with JBIG2 compression", 4, false) {
      // returns the number of indirect streams in the high 16 bits and the total in the low 16 bits
      private int countJbig2Streams(PDFObject obj, IdentitySet done, boolean acrobatbug, Jbig2Encoder enc) throws IOException {
        // done compares objects by identity, so resources shared between pages or nested forms are
        // visited once, and cycles end.
        int total = 0, result = 0;
        if (done.contains(obj))
          return 0;
        done.add(obj);
        if (obj instanceof PDFStream)
          obj = ((PDFStream)obj).getDict();

        PDFDictionary resources = ((PDFDictionary)obj).getDictionary("Resources");
        PDFDictionary xobjects = resources==null ? null : resources.getDictionary("XObject");
        if (xobjects!=null) {
          Iterator i = xobjects.valueIterator();
          while (i.hasNext()) {
            PDFObject xobj = (PDFObject)i.next();
            if (xobj instanceof PDFStream) {
              int filter = PDFStream.toInt(((PDFStream)xobj).getDict().get2("Filter"));
              if (filter == 2) {
                // A stream counts as direct when it has no document or no xref entry. Direct
                // streams are always handed to the encoder; indirect ones only when acrobatbug is
                // true, which happens when the profile requires RegularCompression. Only indirect
                // streams add to result.
                boolean directobject = xobj.getDocument()==null || xobj.getDocument().getXref().findEntry(xobj)==null;
                if (directobject || acrobatbug) {
                  if (directobject==false)
                    result++;
                  total++;
                  enc.add((PDFStream)xobj);
                }
              } else {
                // Streams that do not match are searched for nested XObjects. Each half of the
                // returned value is unpacked with a 16-bit mask.
                int v = countJbig2Streams(xobj, done, acrobatbug, enc);
                total += v & 0xFFFF;
                result += (v>>16) & 0xFFFF;
              }
            }
          }
        }
        // For example, 3 indirect streams out of 5 pack to (3<<16)+5 = 196613. A count above 65535
        // in either half would spill into the other half.
        return (result<<16) + total;
      }
      // Returns null, so no warning is reported, when no encoder is available or no indirect
      // stream was converted. Failures are caught and turned into a "Failed:" message, so tryAdd
      // still marks the feature set. One encoder collects streams from every page and is closed
      // once at the end.
      String addRequirement(PDF pdf, OutputProfile profile) throws UnsupportedOperationException {
        if (Jbig2Encoder.isAvailable()) {
          boolean acrobatbug = profile.isRequired(Feature.RegularCompression);
          try {
            Jbig2Encoder enc = new Jbig2Encoder();
            int total=0, result=0;
            try {
              List pages = pdf.getPages();
              IdentitySet done = new IdentitySet();
              for (int i=0;i<pages.size();i++) {
                PDFObject obj = (PDFObject)pdf.getPage(i);
                int v = countJbig2Streams(obj, done, acrobatbug, enc);
                total += v & 0xFFFF;
                result += (v>>16) & 0xFFFF;
              }
            } finally {
              enc.close();
            }
            if (result != 0)
              return result+" CCITT streams were recompressed with JBIG2";
          } catch (Exception e) {
            return "Failed: "+e.getMessage();
          }
        }
        return null;
      }
      String removeViolation(PDF pdf, OutputProfile profile) throws UnsupportedOperationException {
        int result = 0;
        Iterator i = pdf.getXref().entryIterator();
        while (i.hasNext()) {
          PDFObject o = ((XRefTable.XRefEntry)i.next()).getObject();
          if (o instanceof PDFStream) {
            int filters = PDFStream.toInt(((PDFStream)o).getDict().get2("Filter"));
            while (filters > 0) {
              int filter = filters & 0xF;
              if (filter == 10) {
                ((PDFStream)o).recompress(new PDFName("CCITTFaxDecode"));
                result++;
              }
              filters /= 0x10;
            }
          }
        }
        return result+" JBIG2 streams were recompressed with CCITT";
      }
    };

    /**
     * One or more uncompressed Streams, of more than 400 bytes, exist in the PDF.
     */
    public final static Feature FilterNoneOnLargeStream = new Feature("Uncompressed Stream > 400 bytes", "The PDF contains large amounts of uncompressed data, and could benefit from recompression", 0, false);

    /**
     * 1-bit deep images in the PDF
     */
    public final static Feature ImageDepth1 = new Feature("1-bit Images", "The PDF contains 1-bit images", 0, false);

    /**
     * 2-bit deep images in the PDF.
     */
    public final static Feature ImageDepth2 = new Feature("2-bit Images", "The PDF ciobntains 2-bit images", 0, false);

    /**
     * 4-bit deep images in the PDF.
     */
    public final static Feature ImageDepth4 = new Feature("4-bit Images", "The PDF contains 4-bit images", 0, false);

    /**
     * 8-bit deep images in the PDF.
     */
    public final static Feature ImageDepth8 = new Feature("8-bit Images", "The PDF contains 8-bit images", 0, false);

    /**
     * 16-bit deep images in the PDF.
     */
    public final static Feature ImageDepth16 = new Feature("16-Bit Images", "The PDF contains 16-bit images", 5, false);

    /**
     * The PDF has images that use alpha transparency. This requires PDF version 1.4.
     */
    public final static Feature ImageTransparency = new Feature("Image Transparency", "The PDF contains images that make use of alpha transparency", 4, false);

    /**
     * A CMYK DCT (JPEG) encoded image exists in the PDF.
     */
    public final static Feature CMYKJPEG = new Feature("CMYK JPEG", "The PDF contains a DCT (JPEG) encoded image in the CMYK colorspace. This can cause problems with some older versions of Java", 0, false);

    /**
     * An image covers an entire page.
     */
    public final static Feature FullPageImage = new Feature("FullPageImage", "The PDF contains an image that covers an entire page", 0, false);

    /**
     * The PDF is encrypted.
     */
    public final static Feature Encryption = new Feature("Encryption", "The PDF is encrypted", 0, true);

    /**
     * The PDF uses 128-bit RC4 encryption. Documents using this
     * encryption requires Acrobat 5.0 or later to open.
     */
    public final static Feature Acrobat5Encryption = new Feature("128-Bit Encryption", "The PDF is encrypted using 128-bit RC4 encryption and requires Acrobat 5.0 or later to open", 4, true);

    /**
     * The PDF uses 128-bit RC4 encryption which requires Acrobat 6.0 or later to open
     */
    public static final Feature Acrobat6Encryption = new Feature("Acrobat 6.0 Encryption", "The PDF is encrypted using 128-bit RC4 encryption and requires Acrobat 6.0 or later to open", 5, true);

    /**
     * The PDF uses AES encryption
     */
    public final static Feature AESEncryption = new Feature("AES Encryption", "The PDF is encrypted using AES encryption and requires Acrobat 7.0 or later to open", 6, true);

    /**
     * The PDF uses AES-256 encryption
     */
    public final static Feature AES256Encryption = new Feature("AES-256 Encryption", "The PDF is encrypted using AES encryption with a keylength of 256 bits, and requires Acrobat 9.0 or later to open", 7, true);

    /**
     * The PDF uses Public Key encryption
     */
    public final static Feature PublicKeyEncryption = new Feature("Public Key Encryption", "The PDF is encrypted using Public Key encryption and can only be opened by recipients with the matching private key", 4, true);

    /**
     * The PDF is encrypted with a Security Handler other than the standard one.
     */
    public final static Feature NonStandardEncryption = new Feature("Non-standard Encryption", "The PDF is encrypted using an Encryption handler not recognised by the PDF library", 0, true);

    /**
     * The device-dependent Gray colorspace is used somewhere in the PDF.
     */
    public final static Feature ColorSpaceDeviceGray = new Feature("DeviceGray ColorSpace", "The PDF contains path operations or images in the device-dependent Gray colorspace", 0, false);

    /**
     * An ICC Profile Colorspace is used somewhere in the PDF.
     */
    public final static Feature ColorSpaceICC = new Feature("ICC ColorSpace", "The PDF contains path operations or images using an embedded ICC colorspace", 0, false);

    /**
     * An ICC Profile based Colorspace which is using ICC version 4
     */
    public final static Feature ICCProfileVersion4 = new Feature("ICC Profile version 4", "The PDF contains path operations or images using an embedded ICC version 4 colorspace", 0, false);

    /**
     * An ICC Profile based Colorspace which is using ICC version 3
     */
    public final static Feature ICCProfileVersion3 = new Feature("ICC Profile version 3", "The PDF contains path operations or images using an embedded ICC version 3 colorspace", 0, false);

    /**
     * An ICC Profile based Colorspace which is using ICC version 2
     */
    public final static Feature ICCProfileVersion2 = new Feature("ICC Profile version 2", "The PDF contains path operations or images using an embedded ICC version 2 colorspace", 0, false);

    /**
     * An ICC Profile based Colorspace which is using ICC version 1
     */
    public final static Feature ICCProfileVersion1 = new Feature("ICC Profile version 1", "The PDF contains path operations or images using an embedded ICC version 1 colorspace", 0, false);

    /**
     * The device-dependent RGB colorspace exists somewhere in the PDF.
     */
    public final static Feature ColorSpaceDeviceRGB = new Feature("DeviceRGB ColorSpace", "The PDF contains path operations or images in the device-dependent RGB colorspace", 0, false);

    /**
     * The device-dependent CMYK colorspace exists somewhere in the PDF.
     */
    public final static Feature ColorSpaceDeviceCMYK = new Feature("DeviceCMYK ColorSpace", "The PDF contains path operations or images in the device-dependent CMYK colorspace", 0, false);

    /**
     * A Calibrated Grayscale ColorSpace exists in the PDF.
     */
    public final static Feature ColorSpaceCalGray = new Feature("Calibrated Gray ColorSpace", "The PDF contains path operations or images in a calibrated grayscale colorspace", 0, false);

    /**
     * A Calibrated RGB ColorSpace exists in the PDF.
     */
    public final static Feature ColorSpaceCalRGB = new Feature("Calibrated RGB ColorSpace", "The PDF contains path operations or images in a calibrated RGB colorspace", 0, false);

    /**
     * A DeviceN colorspace exists somewhere in the PDF.
     */
    public final static Feature ColorSpaceDeviceN = new Feature("Device-N ColorSpace", "The PDF contains path operations or images in a Device-N colorspace", 0, false);

    /**
     * A Separation colorspace exists somewhere in the PDF.
     */
    public final static Feature ColorSpaceSeparation = new Feature("Separation ColorSpace", "The PDF contains path operations or images in a \"separation\" or \"spot\" colorspace", 0, false);

    /**
     * An Indexed colorspace exists somewhere in the PDF.
     */
    public final static Feature ColorSpaceIndexed = new Feature("Indexed ColorSpace", "The PDF contains path operations or images that use an index into another colorspace", 0, false);

    /**
     * An L*a*b* colorspace exists somewhere in the PDF.
     */
    public final static Feature ColorSpaceLab = new Feature("L*a*b* ColorSpace", "The PDF contains path operations or images that use a L*a*b colorspace", 0, false);

    /**
     * One or more patterns are used in the PDF.
     */
    public final static Feature ColorSpacePattern = new Feature("Patterns", "The PDF contains path operations that use a pattern", 0, false);


    /**
     * A Separation Alternate space of DeviceGray is used in the PDF.
     */
    public final static Feature AltColorSpaceDeviceGray = new Feature("DeviceGray Alternate Colorspace", "The PDF contains a separation colorspace that uses device-dependent gray as an alternate space", 0, false);

    /**
     * A Separation Alternate space of DeviceRGB is used in the PDF.
     */
    public final static Feature AltColorSpaceDeviceRGB = new Feature("DeviceRGB Alternate Colorspace", "The PDF contains a separation colorspace that uses device-dependent RGB as an alternate space", 0, false);

    /**
     * A Separation Alternate space of DeviceCMYK is used in the PDF.
     */
    public final static Feature AltColorSpaceDeviceCMYK = new Feature("DeviceCMYK Alternate Colorspace", "The PDF contains a separation colorspace that uses device-dependent CMYK as an alternate space", 0, false);

    /**
     * A Separation Alternate space of CalRGB is used in the PDF.
     */
    public final static Feature AltColorSpaceCalRGB = new Feature("Calbrated RGB Alternate Colorspace", "The PDF contains a separation colorspace that uses a calibrated RGB colorspace as an alternate", 0, false);

    /**
     * A Separation Alternate space of CalGray is used in the PDF.
     */
    public final static Feature AltColorSpaceCalGray = new Feature("Calbrated Grayscale Alternate Colorspace", "The PDF contains a separation colorspace that uses a calibrated grayscale colorspace as an alternate", 0, false);

    /**
     * A Separation Alternate space of L*a*b* is used in the PDF.
     */
    public final static Feature AltColorSpaceLab = new Feature("L*a*b* Alternate Colorspace", "The PDF contains a separation colorspace that uses a L*a*b colorspace as an alternate", 0, false);

    /**
     * A Separation Alternate space based on a ICC profile is used in the PDF.
     */
    public final static Feature AltColorSpaceICC = new Feature("ICC Alternate Colorspace", "The PDF contains a separation colorspace that uses an ICC profile based colorspace as an alternate", 0, false);

    /**
     * The PDF contains a Red, Green or Blue separation colorspace.
     */
    public final static Feature RedGreenBlueSeparation = new Feature("Red/Green/Blue Separation Color", "The PDF contains a separation colorspace where the ink is called either \"Red\", \"Green\" or \"Blue\"", 0, false);

    /**
     * The PDF contains a Cyan separation colorspace
     */
    public final static Feature CyanSeparation = new Feature("Cyan Separation Color", "The PDF contains a separation colorspace where the ink is called \"Cyan\"", 0, false);

    /**
     * The PDF contains a Magenta separation colorspace
     */
    public final static Feature MagentaSeparation = new Feature("Magenta Separation Color", "The PDF contains a separation colorspace where the ink is called \"Magenta\"", 0, false);

    /**
     * The PDF contains a Yellow separation colorspace
     */
    public final static Feature YellowSeparation = new Feature("Yellow Separation Color", "The PDF contains a separation colorspace where the ink is called \"Yellow\"", 0, false);

    /**
     * The PDF contains a Black separation colorspace
     */
    public final static Feature BlackSeparation = new Feature("Black Separation Color", "The PDF contains a separation colorpsace where the ink is called \"Black\"", 0, false);


    /**
     * One or more of the Standard 14 fonts are used in the PDF.
     */
    public final static Feature FontStandard14 = new Feature("Standard Font", "The PDF contains one of the standard 14 fonts", 0, false);

    /**
     * An embedded Compact Type 1 font exists in the PDF.
     */
    public final static Feature FontCompactEmbedded = new Feature("Embedded Compact Font", "The PDF contains an embedded Compact Type 1 Font", 0, false);

    /**
     * An embedded old-style Type 1 font exists in the PDF.
     */
    public final static Feature FontType1Embedded = new Feature("Embedded Type 1 Font", "The PDF contains an embedded old-style Type 1 Font", 0, false);

    /**
     * Font type "TrueType" that is embedded in the PDF.
     */
    public final static Feature FontTrueTypeEmbedded = new Feature("Embedded TrueType Font", "The PDF contains an embedded TrueType font", 0, false);

    /**
     * Font type "OpenType" that is embedded in the PDF.
     */
    public final static Feature FontOpenTypeEmbedded = new Feature("Embededd OpenType Font", "The PDF contains an embedded OpenType font", 0, false);

    /**
     * A Type 3 font exists in the PDF.
     */
    public final static Feature FontType3 = new Feature("Type 3 Font", "The PDF contains a Type 3 font", 0, false);

    /**
     * A Multiple Master font exists in the PDF.
     */
    public final static Feature FontMultipleMaster = new Feature("Multiple Master Font", "The PDF contains a Multiple Master font", 0, false);

    /**
     * An unembedded Type 1 font exists in the PDF.
     */
    public final static Feature FontType1Unembedded = new Feature("Unembedded Type 1 Font", "The PDF contains an unembedded Type 1 font. Rendering problems may occur if the same font is not available on the viewing platform", 0, false);

    /**
     * An unembedded TrueType font exists in the PDF.
     */
    public final static Feature FontTrueTypeUnembedded = new Feature("Unembedded TrueType Font", "The PDF contains an unembedded TrueType font. Rendering problems may occur if the same font is not available on the viewing platform", 0, false);

    /**
     * A Type 1 font exists in the PDF that has no mapping to Unicode codepoints, so
     * the text may not be extractable.
     */
    static final Feature Type1FontWithoutToUnicode = new Feature("Type 1 Font without ToUnicode", "The PDF contains a Type 1 font without any mapping to Unicode. Text extraction may not be possible", 0, false);

    /**
     * Font type "Type0" - CID font
     */
    public final static Feature FontType0 = new Feature("CID Font", "The PDF contains a CID (Type 0) font", 0, false);

    /**
     * An embedded Type 1 CID font exists in the PDF.
     */
    public final static Feature CIDFontType1Embedded = new Feature("Embedded Type 1 CID Font", "The PDF contains an embedded Type 1 CID font", 0, false);

    /**
     * An embedded CID font exists whose CMap does not match the one in the PDF.
     */
    public final static Feature CIDSystemInfoAndCmapNotCompatible = new Feature("CIDFont without compatible CMAP", "The PDF contains an embedded CID Font which has a CMap that doesn't match that contained in the PDF", 0, false);

    /**
     * An unembedded Type 1 CID font exists in the PDF.
     */
    public final static Feature CIDFontType1Unembedded = new Feature("Unembedded Type 1 CID Font", "The PDF contains an unembedded Type 1 CID font. Rendering problems may occur if the same font is not available on the viewing platform", 0, false);

    /**
     * An embedded TrueType CID font exists in the PDF.
     */
    public final static Feature CIDFontTrueTypeEmbedded = new Feature("Embedded TrueType CID Font", "The PDF contains en embedded TrueType CID font", 0, false);

    /**
     * An unembedded TrueType CID font exists in the PDF.
     */
    public final static Feature CIDFontTrueTypeUnembedded = new Feature("Unembedded TrueType CID Font", "The PDF contains an unembedded TrueType CID font. Rendering problems may occur if the same font is not available on the viewing platform", 0, false);

    /**
     * An embedded Compact Type 1 CID font exists in the PDF.
     */
    public final static Feature CIDFontCompactEmbedded = new Feature("Embedded Compact CID Font", "The PDF contains an embedded Compact Type 1 CID Font", 0, false);

    /**
     * An embedded Font has legal restrictions on embedding.
     */
    public final static Feature FontEmbeddingRestrictions = new Feature("Font with Embedding restrictions", "The PDF contains an embedded Font that has legal restrictions on embedding", 0, false);

    /**
     * The PDF contains a CMap with a non identical WMode entry. This is not allowed under PDF/A. 
     */
    public final static Feature CMAPEmbeddedWithInvalidWMode = new Feature("Embedded CMAP without identical WMode", "The PDF contains a CMap that has a non identical WMode entry. This isn't allowed under PDF/A", 0, false);

    /** 
     * The PDF contains an embedded Type 1 font without a CharSet string. This is not allowed in PDF/A.
     **/
    public final static Feature FontType1SubsetWithoutCharset = new Feature("Type1 subset without defined Charset", "The PDF contains an embedded Type 1 font without a CharSet string. This is not allowed in PDF/A", 0, false);

    /**
     * The widths in a font do not match those specified in the PDF. This is not allowed in PDF/A.
     */
    public final static Feature FontWidthsNotConsistent = new Feature("Font with inconsistent widths", "The PDF contains a font where the internal widths do not match those specified in the PDF. This is sometimes used to stretch glyphs, but is not allowed in PDF/A", 0, false);

    /**
     * A Non-Symbolic TrueType font exists in the PDF, that does not use the MacRoman or WinAnsi encoding. 
     * This is not allowed under PDF/A. 
     */
    public final static Feature NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding = new Feature("Non-Symbolic TrueType without MacRoman or WinAnsi Encoding", "The PDF contains a TrueType font that is marked as NonSymbolic, but that doesn't use the MacRoman or WinAnsi encoding. This leads to ambiguity and is not allowed in PDF/A", 0, false);

    /**
     * A Symbolic TrueType font exists that also has an Encoding entry specified in the dictionary.
     * This is not allowed under PDF/A.
     */
    public final static Feature SymbolicTrueTypeWithEncodingEntry = new Feature("Symbolic TrueType font with an Encoding specified", "The PDF contains a TrueType font that is marked as Synmbolic and also specifies an encoding. This is not allowed under PDF/A", 0, false);

    /**
     * A Symbolic TrueType font exists in the PDF that contains multiple encodings. This is not allowed under PDF/A
     */
    public final static Feature SymbolicTrueTypeWithoutOneEncoding = new Feature("Symbolic TrueType CMAP contains multiple Encodings", "The PDD contains a TrueType font that contains multiple encodings, which is not allowed in PDF/A", 0, false);

    /**
     * A Type 1 CID font subset exists that does not have a CIDSet entry.
     */
    public final static Feature CIDFontSubsetWithoutCIDSet = new Feature("Type1 subset without defined Charset", "The PDF contains a subset of a Type 1 CID font without a CIDSet entry", 0, false);

    /**
     * A font exists that requires UTF-16 encoding to access glyphs outside the 
     * Basic Multilingual Plane. This requires PDF version 1.5.
     */
    public final static Feature UTF16Encoding = new Feature("UTF16 Encoding", "The PDF contains an embedded font that requires UTF-16 encoding to access character outside the Basic Multilingual Plane", 5, false);

    /**
     * The PDF contains text characters that do not exist in the font.
     */
    public final static Feature FontWithMissingGlyphs = new Feature("Font without all required glyphs", "The PDF contains a Font that is missing some of the glyphs referenced in the PDF. This is not allowed under PDF/A, and the document may not render correctly", 0, false);

    /**
     * A Font exists in the PDF that does not have a Metadata stream. This is
     * required by the PDF/A specification.
     */
    public final static Feature FontWithoutMetadata = new Feature("Font is missing Metadata entry", "The PDF contains a font without any XMP MetaData. This metadata is required by the PDF/A specification, although this requirement is ignored by Acrobat", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        List pages = pdf.getPages();
        int count = 0;
        for (int i=0;i<pages.size();i++) {
          PDFPage page = (PDFPage)pages.get(i);
          count += countMetadata(page.getDictionary("Resources"));
        }
        return count+" font(s) had Metadata created";
      }
      private int countMetadata(PDFDictionary resources) {
        int count = 0;
        PDFDictionary fonts = resources.getDictionary("Font");
        if (fonts != null) {
          Iterator iter = fonts.valueIterator();
          while (iter.hasNext()) {
            PDFFont font = (PDFFont)iter.next();
          }
        }
        PDFDictionary xobjects = resources.getDictionary("XObject");
        if (xobjects != null) {
          Iterator iter = xobjects.valueIterator();
          while (iter.hasNext()) {
            PDFDictionary form = (PDFDictionary)iter.next();
            if (form.getDictionary("Resources")!=null)
              count += countMetadata(form.getDictionary("Resources"));
          }
        }
        return count;
      }
    };

    /**
     * A CID TrueType font exists without a CIDToGIDMap. This map is required for PDF/A.
     */
    public final static Feature CIDFontTrueTypeWithoutCIDToGIDMap = new Feature("TrueType has no CIDToGIDMap", "The PDF contains a CID TrueType Font without a CID to GID map. This map is required for PDF/A Compatibility", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        List pages = pdf.getPages();
        int count = 0;
        for (int i=0;i<pages.size();i++) {
          PDFPage page = (PDFPage)pages.get(i);
          // Only fonts in each page's own Resources are visited; form XObjects are not entered.
          // Only the first descendant font is examined. An existing CIDToGIDMap on a CIDFontType2
          // is overwritten and counted.
          PDFDictionary fonts = page.getDictionary("Resources")==null ? null : page.getDictionary("Resources").getDictionary("Font");
          if (fonts == null)
            continue;
          Iterator iter = fonts.valueIterator();
          while (iter.hasNext()) {
            PDFDictionary font = (PDFDictionary)iter.next();
            if (font.getName3("Subtype").equals("Type0")) {
              PDFDictionary descfont = font.getArray("DescendantFonts").getDictionary(0);
              if (descfont.getName3("Subtype").equals("CIDFontType2")) {
                descfont.put2("CIDToGIDMap", new PDFName("Identity"));
                count++;
              }
            }
          }
        }
        return count+" CIDTrueType Font(s) CIDToGIDMap were set to Identity";
      }
    };

    /**
     * The PDF contains path operations that use a translucent color, which
     * requires PDF version 1.4.
     */
    public final static Feature Transparency = new Feature("Transparency", "The PDF contains path operations that use a translucent color", 4, false);

    /**
     * The PDF includes BX/EX operators in a content stream
     */
    public final static Feature BXEXOperator = new Feature("BX/EX used in Stream", "The PDF contains a stream including the BX/EX operators, which are used to mark sections of the page that may not display in all viewers", 0, false);

    /**
     * The PDF includes inline images
     */
    public final static Feature InlineImage = new Feature("Inline Image", "The PDF contains a stream including Inline Images. These are sometimes used for Type 3 fonts but can be troublesome", 0, false);

    /**
     * The PDF includes a hairline
     */
    public final static Feature Hairline = new Feature("Hairline", "The PDF contains a stream including a hairline (defined as a line with a thickness of less thatn 0.2pt). It may not display correctly on all output devices", 0, false);

    /**
     * The PDF includes a zero-width line
     */
    public final static Feature ZeroWidthLine = new Feature("Zero-width line", "The PDF contains a stream including a line of zero-width. The display of these lines is device-dependent", 0, false);

    /**
     * The PDF includes a shading pattern.
     */
    public final static Feature ShadingPattern = new Feature("Shading Pattern", "The PDF contains a shading pattern", 0, false);

    /**
     * A PostScript XObject exists in the PDF.
     * PostScript XObjects are not allowed in PDF/X-1a.
     */
    public final static Feature PostScriptXObject = new Feature("PostScript XObject", "The PDF contains a PostScript XObject, which is not supported by many viewers", 0, false);

    /**
     * A Reference XObject exists in the PDF.
     */
    public final static Feature ReferenceXObject = new Feature("Reference XObject", "The PDF contains a Reference XObject, which is not supported by many viewers", 0, false);

    /**
     * A Halftone named object exists in the document.
     * This is not supported in PDF/X-1a
     */
    public final static Feature HalftoneName = new Feature("Halftone Name Object", "The PDF contains a named HalfTone pattern", 0, false);

    /**
     * The HalftoneType value is neither 1 or 5.
     */
    public final static Feature HalftoneNot1or5 = new Feature("Halftone Type not 1 or 5", "The PDF contains a HalfTone pattern type that isn't Type 1 or 5", 0, false);

    /**
     * The Transfer function is set as Identity.
     */
    public final static Feature TransferFunctionIsIdentity = new Feature("Transfer Function = Identity", "The PDF contains Transfer Function that is set to Identity", 0, false);

    /**
     * The Transfer function is set as Default, which is not allowed
     * under PDF/X.
     */
    public final static Feature TransferFunctionIsDefault = new Feature("Transfer Function = Default", "The PDF contains a Transfer Function that is set to \"Default\", which although the default value is not allowed in the PDF/X specification", 0, false) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        int count = 0;
        for (int i=0;i<pdf.getPages().size();i++) {
          PDFPage page = pdf.getPage(i);
          count = count + removeDefaultTransfer(page.getDictionary("Resources"));
        }
        return "Removed \"Default\" TR from "+count+" page(s) and/or XObject(s)";
      }
      private int removeDefaultTransfer(PDFDictionary res) {
        int count = 0;
        PDFDictionary dict = res.getDictionary("ExtGState");
        if (dict!=null) {
          Iterator iter = dict.valueIterator();
          while (iter.hasNext()) {
            PDFDictionary map = (PDFDictionary)iter.next();
            // Only a TR2 entry equal to "Default" is removed. count counts the ExtGState entries
            // changed across pages and nested forms.
            if (map.containsKey2("TR2") && map.get2("TR2").equals("Default")) {
              map.remove2("TR2");
              count++;
            }
          }
        }
        dict = res.getDictionary("XObject");
        if (dict != null) {
          Iterator iter = dict.valueIterator();
          while (iter.hasNext()) {
            PDFStream xobj = (PDFStream)iter.next();
            PDFName subtype = xobj.getDict().getName3("Subtype");
            if (subtype != null && subtype.equals("Form"))
              count += removeDefaultTransfer(xobj.getDict().getDictionary("Resources"));
          }
        }
        return count;
      }
    };

    /**
     * The Transfer function is set as something other than Identity or Default.
     */
    public final static Feature TransferFunctionIsOther = new Feature("Transfer Function != Identity", "The PDF contains a Transfer Function that is not Default or Identity. This may cause problems in some print workflows", 0, false);

    /**
     * The PDF sets a Transfer Function.
     */
    public final static Feature TransferFunction = new Feature("Transfer Function", "The PDF sets a Transfer Function, which allows color components to be modified for nonlinear response in an output device and in the human eye. It's use typically causes problems in PDF/X and PDF/A workflows", 0, false);

    /**
     * An XObject exists in the PDF that contains OPI information.
     * This is not allowed in PDF/X-1a.
     */
    public final static Feature OPI = new Feature("XObject contains OPI comments", "The PDF contains Open Prepress Interface comments", 0, false);

    /**
     * The PDF includes operations to set the rendering intent.
     */
    public final static Feature RenderingIntent = new Feature("Rendering Intent", "The PDF contains operations to set the Rendering Intent", 0, false);

    /**
     * The PDF specifies that an alternate image should be used for printing.
     * This is not allowed in PDF/X.
     */
    public final static Feature AlternateImagePrints = new Feature("Alternate Image Prints", "The PDF specifies that an alternate image should be used for printing", 0, false);

    /**
     * At least one Page contains a Form XObject.
     */
    public final static Feature StreamContainsFormXObject = new Feature("FormXObject", "The PDF contains Form XObjects", 0, false);

    /**
     * At least one Page contains path operators.
     */
    public final static Feature StreamContainsPathOperators = new Feature("Path", "The PDF contains basic Path operations", 0, false);

    /**
     * At least one Page contains Text operators.
     */
    public final static Feature StreamContainsText = new Feature("Text", "The PDF contains basic Text operations", 0, false);

    /** 
     * A rendering intent that is not defined is used in the page.
     */
    public final static Feature RenderingIntentUnknown = new Feature("Rendering Intent is an unknown value", "The PDF contains an unknown Rendering Intent", 0, false);

    /**
     * The PDF contains an unknown operator in a content stream.
     */
    public final static Feature UnknownStreamOperator = new Feature("Unknown Operator in Stream", "The PDF contains an unknown operation in the stream. This is usually a sign of a corrupt PDF", 0, false);

    /**
     * At least one image uses an Alternate image
     */
    public final static Feature AlternateImage = new Feature("Image has an alternate", "The PDF contains an image with an alternate", 0, false);

    /**
     * At least one image uses Interpolation.
     */
    public final static Feature InterpolatedImage = new Feature("Interpolated Image", "The PDF contains an interpolated image", 0, false);

    /**
     * The PDF contains Form elements
     */
    public static final Feature Form = new Feature("Forms", "The PDF contains a Form", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        Form form = pdf.getForm();
        // Empties the form's element map.
        form.getElements().clear();
        return "Form was removed";
      }
    };

    /**
     * The PDF Form has an entry NeedAppearances, which asks the viewer to generate
     * the appearances of the form fields.
     */
    public static final Feature NeedAppearancesNotFalse = new Feature("Need Appearances", "The PDF Form specifies that appearances must be generated by the viewer", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        Form form = pdf.getForm();
        if (form.hasKey("NeedAppearances"))
          form.removeKey("NeedAppearances");
        return "Form flag NeedAppearances was removed";
      }
    };

    /**
     * The PDF states that it is digitally signed
     */
    public static final Feature DigitallySigned = new Feature("Digital Signature", "The PDF is digitally signed by at least one signature", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        Iterator iter = pdf.getForm().getElements().entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry field = (Map.Entry)iter.next();
          // Removal goes through the iterator so the map can change during the walk. Only
          // FormSignature fields whose getState() is 0 are removed.
          if (field.getValue() instanceof FormSignature && ((FormSignature)field.getValue()).getState() == 0)
            iter.remove();
        }
        return "Applied Signatures were removed";
      }
    };

    /**
     * The PDF contains an Author (certifying) signature
     */
    public static final Feature AuthorSignature = new Feature("Author Signature", "the PDF contains an \"Author\" signature, also known as a certifying signature", 6, true) {
    };

    /**
     * The PDF contains an XFA form
     */
    public static final Feature XFAForm = new Feature("XFA Forms", "The PDF contains an XFA form that overrides the old-style PDF Form.", 5, true);

    /**
     * The document has an OutputIntent, which is required under both PDF/X and PDF/A profiles.
     */
    public static final Feature HasOutputIntent = new Feature("Output Intent", "The PDF contains an OutputIntent", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        // Clears the catalog's OutputIntents array in place.
        pdf.getDictionary("Root").getArray("OutputIntents").clear();
        return null;
      }
    };

    /**
     * The document has an OutputIntent of type GTS_PDFX, which is required under PDF/X
     */
    public static final Feature HasOutputIntentGTS_PDFX = new Feature("Output Intent of GTS_PDFX", "The PDF contains an OutputIntent which matches that required for PDF/X", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        PDFArray oi2 = pdf.getDictionary("Root").getArray("OutputIntents");
        for (int i=0;i<oi2.size();i++) {
          PDFDictionary oi = oi2.getDictionary(i);
          if (oi.getName3("S").equals("GTS_PDFX"))
            oi2.remove3(i--);
        }
        return null;
      }
    };

    /**
     * The document has an OutputIntent of type GTS_PDFA1, which is required under PDF/A-1.
     */
    public static final Feature HasOutputIntentGTS_PDFA1 = new Feature("Output Intent of GTS_PDFA1", "The PDF contains an OutputIntent which matches that required for PDF/A", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        PDFArray oi2 = pdf.getDictionary("Root").getArray("OutputIntents");
        for (int i=0;i<oi2.size();i++) {
          PDFDictionary oi = oi2.getDictionary(i);
          if (oi.getName3("S").equals("GTS_PDFA1"))
            oi2.remove3(i--);
        }
        return null;
      }
    };

    /**
     * The document has an OutputIntent of type GTS_PDFA, as used by Acrobat
     */
    public static final Feature HasOutputIntentGTS_PDFA = new Feature("Output Intent of GTS_PDFA", "The PDF contains an OutputIntent which matches the PDF/A requirement in AcrobatA, although the specification uses a different value", 0, true) {
      String removeViolation(PDF pdf, OutputProfile profile) {
        PDFArray oi2 = pdf.getDictionary("Root").getArray("OutputIntents");
        for (int i=0;i<oi2.size();i++) {
          PDFDictionary oi = oi2.getDictionary(i);
          if (oi.getName3("S").equals("GTS_PDFA"))
            oi2.remove3(i--);
        }
        return null;
      }
    };

    /**
     * The Info Dictionary of the document has the correct entries for PDF/X-1a:2001
     */
    public static final Feature InfoMeetsPDFX1a_2001 = new Feature("Info Dictionary meets PDF/X-1a:2001", "The PDF Info Dictionary matches the requirements for PDF/X-1a:2001", 0, true) {
      String addRequirement(PDF pdf, OutputProfile profile) {
        // The 2001 variant writes both the version and conformance keys; the other PDF/X variants
        // write only the version. Every PDF/X removeViolation clears both keys, so removing one
        // variant also removes entries written by another.
        pdf.setInfo("GTS_PDFXVersion", "PDF/X-1:2001");
        pdf.setInfo("GTS_PDFXConformance", "PDF/X-1a:2001");
        return null;
      }
      String removeViolation(PDF pdf, OutputProfile profile) {
        pdf.setInfo("GTS_PDFXVersion", null);
        pdf.setInfo("GTS_PDFXConformance", null);
        return null;
      }
    };

    /**
     * The Info Dictionary of the document has the correct entries for PDF/X-1a:2003.
     */
    public static final Feature InfoMeetsPDFX1a_2003 = new Feature("Info Dictionary meets PDF/X-1a:2003", "The PDF Info Dictionary matches the requirements for PDF/X-1a:2003", 0, true) {
      String addRequirement(PDF pdf, OutputProfile profile) {
        pdf.setInfo("GTS_PDFXVersion", "PDF/X-1a:2003");
        return null;
      }
      String removeViolation(PDF pdf, OutputProfile profile) {
        pdf.setInfo("GTS_PDFXVersion", null);
        pdf.setInfo("GTS_PDFXConformance", null);
        return null;
      }
    };

    /**
     * The Info Dictionary of the document has the correct entries for PDF/X-3:2002.
     */
    public static final Feature InfoMeetsPDFX3_2002 = new Feature("Info Dictionary meets PDF/X-3:2002", "The PDF Info Dictionary matches the requirements for PDF/X-3:2002", 0, true) {
      String addRequirement(PDF pdf, OutputProfile profile) {
        pdf.setInfo("GTS_PDFXVersion", "PDF/X-3:2002");
        return null;
      }
      String removeViolation(PDF pdf, OutputProfile profile) {
        pdf.setInfo("GTS_PDFXVersion", null);
        pdf.setInfo("GTS_PDFXConformance", null);
        return null;
      }
    };

    /**
     * The Info Dictionary of the document has the correct entries for PDF/X-3:2003.
     */
    public static final Feature InfoMeetsPDFX3_2003 = new Feature("Info Dictionary meets PDF/X-3:2003", "The PDF Info Dictionary matches the requirements for PDF/X-3:2003", 0, true) {
      String addRequirement(PDF pdf, OutputProfile profile) {
        pdf.setInfo("GTS_PDFXVersion", "PDF/X-3:2003");
        return null;
      }
      String removeViolation(PDF pdf, OutputProfile profile) {
        pdf.setInfo("GTS_PDFXVersion", null);
        pdf.setInfo("GTS_PDFXConformance", null);
        return null;
      }
    };

    /**
     * The Info Dictionary of the document is set to PDF/A-1b:2005
     */
    public static final Feature InfoMeetsPDFA1b_2005 = new Feature("Info Dictionary meets PDF/A-1b:2005", "The PDF Info Dictionary matches the requirements for PDF/A-1b:2005", 0, false) {
      String addRequirement(PDF pdf, OutputProfile profile) {
        pdf.setInfo("xmp:pdfaid:part", "1");
        pdf.setInfo("xmp:pdfaid:conformance", "B");
        // amd is cleared explicitly, so an earlier amendment entry does not survive next to part
        // 1, conformance B.
        pdf.setInfo("xmp:pdfaid:amd", null);
        return null;
      }
      String removeViolation(PDF pdf, OutputProfile profile) {
        pdf.setInfo("xmp:pdfaid:part", null);
        pdf.setInfo("xmp:pdfaid:conformance", null);
        pdf.setInfo("xmp:pdfaid:amd", null);
        return null;
      }
    };
    /**
     * The Info Dictionary of the document is set to PDF/A-1b:2005, 
     * using the namespace required by Acrobat 7.
     */
    public static final Feature InfoMeetsPDFA1b_2005_Acrobat7 = new Feature("Info Dictionary meets the incorrect variation of PDF/A-1b:2005 required by Acrobat 7", "The PDF Info Dictionary matches the incorrect requirements for PDF/A-1b:2005 create and required by Acrobat 7. This uses a slightly different namespace to the correct PDF/A namespace. Setting this feature and InfoMeetsPDFA1b_2005 will, unfortunately, cause Acrobat 8 to incorrectly flag the document as not meeting the PDF/A specification, so we recommend not setting it unless you have a specific reason to target Acrobat 7.0", 0, false) {
      String addRequirement(PDF pdf, OutputProfile profile) {
        // Writes the pdfaidold keys, so it can sit alongside the pdfaid keys written by
        // InfoMeetsPDFA1b_2005.
        pdf.setInfo("xmp:pdfaidold:part", "1");
        pdf.setInfo("xmp:pdfaidold:conformance", "B");
        pdf.setInfo("xmp:pdfaidold:amd", null);
        return null;
      }
      String removeViolation(PDF pdf, OutputProfile profile) {
        pdf.setInfo("xmp:pdfaidold:part", null);
        pdf.setInfo("xmp:pdfaidold:conformance", null);
        pdf.setInfo("xmp:pdfaidold:amd", null);
        return null;
      }
    };

    /**
     * The Info Dictionary of the document is set to PDF/A-1a:2005
     */
    public static final Feature InfoMeetsPDFA1a_2005 = new Feature("Info Dictionary meets PDF/A-1a:2005", "The PDF Info Dictionary matches the requirements for PDF/A-1a:2005", 0, false) {
      // There is no addRequirement here, so tryAdd returns the UnsupportedOperationException
      // thrown by the default.
      String removeViolation(PDF pdf, OutputProfile profile) {
        pdf.setInfo("pdfaid:part", null);
        pdf.setInfo("pdfaid:amd", null);
        pdf.setInfo("pdfaid:conformance", null);
        return null;
      }
    };


    /**
     * The ViewerPreferences specify a box to display that is not the Bleed or Media box.
     */
    public static final Feature ViewBoxNotBleedBox = new Feature("ViewerPreferences boxes are not Bleed or Media Box", "The PDF Options specify that the box to display is not the Bleed or Media box", 0, false);

    /**
     * Set the flags in the PDF that allow it to be recognized
     * by Acrobat 6 as an image
     */
    public static final Feature ImagePluginHeader = new Feature("Set Image-Only flags", "The PDF contains flags that cause it to be recognized as a photo for printing in Acrobat 6", 0, false);

    /**
     * Save the PDF using regular compression.
     */
    public static final Feature RegularCompression = new Feature("Use Regular Compression", 0, true) {
      // isAlwaysSet is true here, as it is for MaximumCompression and MergeResources.
      boolean isAlwaysSet() {
        return true;
      }
    };

    /**
     * Save the PDF using maximum compression.
     */
    public static final Feature MaximumCompression = new Feature("Use Maximum Compression", 0, true) {
      boolean isAlwaysSet() {
        return true;
      }
    };

    /**
     * Consolidate duplicate PDF objects when saving.
     */
    public static final Feature MergeResources = new Feature("Consolidate duplicate PDF objects when saving", 0, true) {
      boolean isAlwaysSet() {
        return true;
      }
    };


    /**
     * The PDF is damaged and has been repaired.
     */
    public static final Feature FileIsDamaged = new Feature("PDF is damaged", "The PDF is damaged and does not meet the PDF specification. It has been repaired as best as possible, although depending on the extent of the damage some data may theoretically have been lost (although typically this is unlikely)", 0, true);

    /**
     * The PDF contains junk before the header.
     */
    public static final Feature HeaderNotAtStart = new Feature("PDF header not at start", "The PDF contains junk before the header. Although allowed, this is not recommended", 0, true);

    /**
     * The PDF continues after the end of the trailer.
     */
    public static final Feature TrailerNotAtEnd = new Feature("PDF trailer not at end", "The PDF contains junk after the trailer. Although allowed, this is not recommended", 0, true);

    /**
     * The PDF Header is not followed by the four-byte binary marker.
     */
    public static final Feature NoFourByteComment = new Feature("PDF missing four-byte binary marker", "The PDF is missing the 4-byte binary marker after the header. This can cause it to be treated as text and therefore corrupted by some invalid Windows-based workflows", 0, true);

    /**
     * Allows uncalibrated RGB in PDF/X-3 profiles.
     */
    static final Feature RGBAllowedInPDFX3 = new Feature("RGB allowed in PDF/X-3", "Allows uncalibrated RGB in PDF/X-3 profiles, as allowed by Acrobat", 0, true) {
        // Changes nothing in the document; tryAdd then marks the feature set. The flag is read by
        // the template-plus-intent OutputProfile constructor, which keeps DeviceRGB allowed while
        // it is required.
        String addRequirement(PDF pdf, OutputProfile profile) {
            // Nothing to do
            return null;
        }
    };

    /**
     * Some page(s) in this document do not contain a media box.
     */
    static final Feature NoMediaBox = new Feature("No Media Box", "The PDF has no MediaBox specified on one or more pages", 0, false);

    /**
     * A Page is marked as a Separation plate. This is denied under PDF/X.
     */
    static final Feature PageIsSeparationPlate = new Feature("Page is a Separation Plate", 0, false);

    /**
     * The PDF contains Marked Properties
     */
    static final Feature MarkedProperties = new Feature("Marked Properties", 0, false);

    /**
     * The PDF contains an external file reference
     */
    static final Feature ExternalFileReference = new Feature("External File Reference", 0, false);

    /**
     * A TrueType font uses the WinAnsi or MacRoman encoding.
     */
    static final Feature TrueTypeWinAnsiOrMacRoman = new Feature("TrueType uses WinAnsi or MacRoman encoding", 0, false);

    /**
     * A Font without a ToUnicode entry.
     */
    static final Feature FontMissingToUnicode = new Feature("Font is missing ToUnicode entry", 0, false);

    /**
     * An annotation has no content
     */
    static final Feature AnnotationHasNoContent = new Feature("Annotation has no content", 0, false); 

    /**
     * The Feature instances
     */
    public static final Feature[] ALL;
    static {
      // ALL holds every Feature in declaration order, so ALL[f.ordinal] is f. registry is then set
      // to null, so constructing another Feature after class initialisation throws
      // NullPointerException at registry.add.
      ALL = (Feature[]) registry.toArray(new Feature[0]);
      registry = null;
    }
  }
  /**
   * STANDARD_CONDITIONS and STANDARD_CONDITION_INFO are parallel arrays: the text at index i is
   * the default OutputCondition for identifier i.
   */
  static class OutputIntent extends PDFDictionary {
    private final static String[] STANDARD_CONDITIONS = {
      "CGATS TR 001",
      "FOGRA27",
      "FOGRA28",
      "FOGRA29",
      "FOGRA30",
      "IFRA22",
      "IFRA28"
    };
    private final static String[] STANDARD_CONDITION_INFO = {
      "SWOP (Publication) printing in USA.",
      "Offset printing, according to ISO/DIS 12647-2:2003, OFCOM,  paper type 1 or 2 = coated art, 115 g/m2, screen ruling 60 cm-1, positive-acting plates.",
      "Offset printing according to ISO/DIS 12647-2:2003, OFCOM,  paper type 3 = low weight coated web offset, 60 g/m2, screen ruling 60 cm-1, positive-acting plates.",
      "Offset printing according to ISO/DIS 12647-2:2003, OFCOM,  paper type 4 = white, uncoated, 120 g/m2, screen ruling 60 cm-1, positive-acting plates.",
      "Offset printing according to ISO/DIS 12647-2:2003, OFCOM,  paper type 5 = slightly yellowish, uncoated, 120 g/m2, screen ruling 60 cm-1, positive-acting plates.",
      "Coldset offset printing, computer to plate (tone value increase of 22%), newsprint, screen ruling 40 lines per cm. Documentation source: see ISO 12647-3.",
      "ISO 12647-3:1998+, Coldset offset printing, contact exposed negative acting plates (tone value increase of 28%), newsprint, screen ruling 40 lines per cm. Documentation source: see ISO 12647-3."
    };

    OutputIntent(PDFDictionary oi) {
      super(oi, "OutputIntent");
    }

    OutputIntent() {
      super("OutputIntent");
    }

    OutputIntent(String type, String id, String condition, String registry, String info, ICC_Profile profile) {
      super("OutputIntent");
      put2("S", new PDFName(type));
      int comps = 0;
      if (registry==null)
        throw new IllegalArgumentException("Registry is null");
      if (id==null)
        throw new IllegalArgumentException("Identifier is null");
      if (type==null)
        throw new IllegalArgumentException("Type is null");
      if (registry.equals("http://www.color.org")) {
        for (int i=0;i<STANDARD_CONDITIONS.length;i++) {
          if (STANDARD_CONDITIONS[i].equals(id)) {
            if (condition==null)
              condition = STANDARD_CONDITION_INFO[i];
            comps = 4;
          }
        }
      } else if (profile==null) {
        throw new IllegalArgumentException("Non-standard registry requires a profile");
      }
      // An embedded profile's component count overrides the value from the table.
      if (profile!=null)
        comps = profile.getNumComponents();
      
      // Stored with putExtra rather than put2; getNumComponents reads it back through getEntry.
      putExtra("NumComponents", new PDFNumber(comps));
      put2("OutputConditionIdentifier", new PdfTextString(id, TextEncoding.PDF_2));
      put2("RegistryName", new PdfTextString(registry, TextEncoding.PDF_2));
      // OutputCondition is written in UCS while the other strings use PDF_2. getOutputCondition2
      // decodes it with UCS, and the two must stay matched.
      if (condition!=null)
        put2("OutputCondition", new PdfTextString(condition, TextEncoding.UCS));
      if (info!=null)
        put2("Info", new PdfTextString(info, TextEncoding.PDF_2));
      if (profile!=null) {
        PDFStream iccStream = new PDFStream();
        ContentWriter writer = new ContentWriter(iccStream);
        writer.writeBytes(profile.getData());
        writer.finish();
        // N on the stream is set to the profile's component count.
        iccStream.getDict().put2("N", PDFNumber.valueOf(profile.getNumComponents()));
        put2("DestOutputProfile", iccStream);
      }
    }

    String getOutputConditionIdentifier2() {
      return getString("OutputConditionIdentifier").decode(TextEncoding.PDF_2);
    }

    String getOutputCondition2() {
      return containsKey2("OutputCondition") ? getString("OutputCondition").decode(TextEncoding.UCS) : null;
    }

    String getRegistryName() {
      return containsKey2("RegistryName") ? getString("RegistryName").decode(TextEncoding.PDF_2) : null;
    }

    String getInfo() {
      return containsKey2("Info") ? getString("Info").decode(TextEncoding.PDF_2) : null;
    }

    ICC_Profile getDestinationProfile() {
      if (containsKey2("DestOutputProfile")) {
        try {
          // The profile is parsed from the decoded stream on every call. An IOException is
          // rethrown through PDFObject.wrapExceptionWithMessage.
          return ICC_Profile.getInstance(getStream("DestOutputProfile").getDecodedStream());
        } catch (IOException e) {
          throw PDFObject.wrapExceptionWithMessage("IOException reading profile", e);
        }
      }
      return null;
    }

    public String toString() {
      return "[" + getOutputConditionIdentifier2()+": "+getDestinationProfile()+"]";
    }

    int getNumComponents() {
      PDFNumber nc = (PDFNumber)getEntry("NumComponents");
      // The NumComponents entry wins. Without it the embedded profile decides, and with neither, 4
      // is assumed. Intents built by the six-argument constructor always carry the entry, possibly
      // as 0.
      if (nc==null) {
        ICC_Profile profile = getDestinationProfile();
        return profile==null ? 4 : profile.getNumComponents();
      } else {
        return nc.getInt();
      }
    }
  }
}
