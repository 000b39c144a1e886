package org.galteza.pdf2;

import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;

/**
 * Describes a "profile" that a PDF can be checked against or converted to.
 * <p>
 * Each OutputProfile specifies a set of required {@link Feature}s and a set of denied Features
 * that are prohibited from being present in the PDF. Together these describe an output format,
 * such as PDF/A-1b:2005, or compatibility with an older release of Acrobat.
 * <p>
 * The static profiles defined here are locked and must be copied before they can be modified.
 */
public class OutputProfile {
    /**
     * All three BitSets are indexed by Feature.index. denied and required hold the profile's
     * constraints; set records the features found in, or applied to, a document.
     */
    private BitSet deniedFeatures;
    private BitSet requiredFeatures;
    private BitSet setFeatures;
    private String profileName;
    /**
     * A locked profile rejects every mutator, including set, so the locked static profiles can
     * only be copied or compared, never used to record features.
     */
    private boolean locked;
    /**
     * May be null; findOutputIntent and the getters treat null as having no intents.
     */
    private PDFArray outputIntents;
    
    /**
     * No constraints on document Features
     */
    public final static OutputProfile Default = new OutputProfile("Default", 
        new Feature[] {}, new Feature[] {});

    /**
     * Ensures compatibility with Acrobat 4 (PDF 1.3) by denying newer features.
     */
    public final static OutputProfile Acrobat4Compatible = new OutputProfile("Acrobat 4.x Compatible", new Feature[] {
        Feature.XMPMetaData,
        Feature.Transparency, Feature.ImageTransparency,
        Feature.Acrobat5Encryption, Feature.FilterJPX, Feature.FilterJBIG2, Feature.ImageDepth16, Feature.OptionalContent, Feature.UTF16Encoding,
        Feature.Acrobat6Encryption, Feature.AESEncryption, Feature.PDFVersion14, Feature.PDFVersion15, Feature.PDFVersion16, 
        Feature.PDFVersion17, Feature.PDFVersion18
    }, new Feature[] { });

    /**
     * Ensures compatibility with Acrobat 5 (PDF 1.4) by denying newer features.
     */
    public final static OutputProfile Acrobat5Compatible = new OutputProfile("Acrobat 5.x Compatible", new Feature[] {
        Feature.FilterJPX, Feature.ImageDepth16, Feature.OptionalContent, Feature.UTF16Encoding,
        Feature.Acrobat6Encryption, Feature.AESEncryption, Feature.PDFVersion15, 
        Feature.PDFVersion16, Feature.PDFVersion17, Feature.PDFVersion18
    }, new Feature[] { 
        Feature.FilterJBIG2
    });

    /**
     * Ensures compatibility with Acrobat 6 (PDF 1.5) by denying newer features.
     */
    public final static OutputProfile Acrobat6Compatible = new OutputProfile("Acrobat 6.x Compatible", new Feature[] {
        Feature.AESEncryption,  Feature.PDFVersion16, 
        Feature.PDFVersion17, Feature.PDFVersion18
    }, new Feature[] { 
        Feature.CompressedXRef, Feature.FilterJBIG2
    });

    /**
     * Ensures compatibility with Acrobat 7 (PDF 1.6) by denying newer features.
     */
    public final static OutputProfile Acrobat7Compatible = new OutputProfile("Acrobat 7.x Compatible", new Feature[] {
        Feature.AES256Encryption, Feature.PDFVersion17, Feature.PDFVersion18
    }, new Feature[] { 
        Feature.CompressedXRef, Feature.FilterJBIG2
    });

    /**
     * Ensures compatibility with Acrobat 8 (PDF 1.7) by denying newer features.
     */
    public final static OutputProfile Acrobat8Compatible = new OutputProfile("Acrobat 8.x Compatible", new Feature[] {
        Feature.AES256Encryption, Feature.PDFVersion18
    }, new Feature[] {
        Feature.CompressedXRef, Feature.FilterJBIG2
    });

    /**
     * Ensures compatibility with Acrobat 9 by denying newer features.
     */
    public final static OutputProfile Acrobat9Compatible = new OutputProfile("Acrobat 9.x Compatible", new Feature[] {
        Feature.PDFVersion18
    }, new Feature[] {
        Feature.CompressedXRef, Feature.FilterJBIG2
    });

    /**
     * May be used to ensure that no compression is applied to PDF streams.
     */
    public final static OutputProfile NoCompression = new OutputProfile("Uncompressed", new Feature[] {
        Feature.RegularCompression
    }, new Feature[] {
    });

    /**
     * Requires the flags that cause the PDF to be recognized as a photo for printing.
     * @see Feature#ImagePluginHeader
     */
    public final static OutputProfile ImageOnly = new OutputProfile("Image Only", new Feature[] {
    },  new Feature[] {
        Feature.ImagePluginHeader
    });

     /**
     * Makes the minimum modifications required to comply with the PDF/X-1a:2001 standard. 
     */
    public final static OutputProfile PDFX1a_2001 = new OutputProfile("PDF/X-1a:2001", new Feature[] {
        Feature.AnnotationsInPage, Feature.RenderingIntent,
        // Colorspace Related
        Feature.AltColorSpaceDeviceRGB, Feature.AltColorSpaceICC, Feature.AltColorSpaceLab, 
        Feature.AltColorSpaceCalRGB, Feature.AltColorSpaceCalGray,
        Feature.AlternateImagePrints, Feature.ColorSpaceDeviceRGB, Feature.DeviceCMYKWithGrayIntent, Feature.HasRGBOutputIntent,
        Feature.ColorSpaceICC, Feature.ColorSpaceLab, Feature.ColorSpaceCalRGB, Feature.ColorSpaceCalGray,
        Feature.Actions, Feature.ActionsInBookmarks, Feature.BadTrapNetAnnotation, Feature.JavaScript,
        Feature.Encryption, Feature.PostScriptXObject, Feature.FontStandard14, Feature.FontType1Unembedded,
        Feature.FontTrueTypeUnembedded, Feature.CIDFontTrueTypeUnembedded, Feature.CIDFontType1Unembedded, Feature.HalftoneName, Feature.HalftoneNot1or5,
        Feature.FilterLZW, Feature.FilterInlineLZW, Feature.BadBoxNesting, Feature.PageIsSeparationPlate,
        Feature.PDFVersion14, Feature.PDFVersion15, Feature.PDFVersion16, Feature.PDFVersion17, Feature.PDFVersion18,
        Feature.BothTrimAndArtBox, Feature.MissingTrimAndArtBox, Feature.OPI, 
        Feature.TransferFunction, Feature.TransferFunctionIsDefault, Feature.TransferFunctionIsIdentity, Feature.TransferFunctionIsOther,
        Feature.Transparency, Feature.ImageTransparency, Feature.EmbeddedFiles, 
        Feature.FontEmbeddingRestrictions, Feature.InvalidColorProfile, Feature.HasMultipleOutputIntents,
        Feature.FilterJPX, Feature.FilterJBIG2, Feature.OptionalContent, Feature.ImageDepth16, Feature.UTF16Encoding
        }, new Feature[] {
        Feature.HasCreationDate, Feature.HasDocID, Feature.InfoMeetsPDFX1a_2001, Feature.HasModDate, Feature.HasOutputIntent,
        Feature.HasOutputIntentGTS_PDFX, Feature.HasTitle, Feature.HasTrapped, Feature.UncompressedXRef
    });

    /**
     * Makes the minimum modifications required to comply with the PDF/X-1a:2003 standard. 
     */
    public final static OutputProfile PDFX1a_2003 = new OutputProfile("PDF/X-1a:2003", new Feature[] {
            Feature.AnnotationsInPage,
            // Colorspace Related
            Feature.AltColorSpaceDeviceRGB, Feature.AltColorSpaceICC, Feature.AltColorSpaceLab, 
            Feature.AltColorSpaceCalRGB, Feature.AltColorSpaceCalGray,
            Feature.ColorSpaceDeviceRGB, Feature.ColorSpaceICC, Feature.ColorSpaceLab, Feature.ColorSpaceCalRGB, Feature.ColorSpaceCalGray, Feature.HasRGBOutputIntent,
            Feature.DeviceCMYKWithGrayIntent, Feature.AlternateImagePrints, Feature.Actions, Feature.ActionsInBookmarks, 
            Feature.BadTrapNetAnnotation, Feature.JavaScript, 
            Feature.Encryption, Feature.PostScriptXObject, Feature.FontStandard14, Feature.FontType1Unembedded,
            Feature.FontTrueTypeUnembedded, Feature.CIDFontTrueTypeUnembedded, Feature.CIDFontType1Unembedded, 
            Feature.HalftoneName, Feature.HalftoneNot1or5, Feature.FilterLZW, Feature.FilterInlineLZW,
            Feature.BadBoxNesting, Feature.PageIsSeparationPlate,
            Feature.PDFVersion15, Feature.PDFVersion16, Feature.PDFVersion17, Feature.PDFVersion18,
            Feature.BothTrimAndArtBox, Feature.MissingTrimAndArtBox, Feature.OPI,
            Feature.TransferFunctionIsDefault, Feature.TransferFunctionIsIdentity, Feature.TransferFunctionIsOther, Feature.TransferFunction,
            Feature.Transparency, Feature.ImageTransparency, Feature.FontEmbeddingRestrictions, Feature.ViewBoxNotBleedBox,
            Feature.EmbeddedFiles, Feature.InvalidColorProfile, Feature.HasMultipleOutputIntents,
            Feature.FilterJPX, Feature.FilterJBIG2, Feature.OptionalContent, Feature.ImageDepth16, Feature.UTF16Encoding
    }, new Feature[] {
        Feature.HasCreationDate, Feature.HasDocID, Feature.InfoMeetsPDFX1a_2003, Feature.HasModDate, Feature.HasOutputIntent, 
        Feature.HasOutputIntentGTS_PDFX, Feature.HasTitle, Feature.HasTrapped, Feature.UncompressedXRef
    });
            
    /**
     * Makes the minimum modifications required to comply with the PDF/X-3:2002 standard. 
     */
    public final static OutputProfile PDFX3_2002 = new OutputProfile("PDF/X-3:2002", new Feature[] {
            Feature.AnnotationsInPage, Feature.AlternateImagePrints, 
            Feature.Actions, Feature.ActionsInBookmarks, Feature.JavaScript, Feature.BadTrapNetAnnotation, Feature.Encryption,
            Feature.DeviceGrayWithRGBIntent, Feature.DeviceRGBWithCMYKIntent, Feature.DeviceCMYKWithRGBIntent, Feature.DeviceCMYKWithGrayIntent, 
            Feature.ICCProfileNotOutput, Feature.ICCProfileBadColorComponentCount,
            Feature.PostScriptXObject, Feature.FontStandard14, Feature.FontType1Unembedded,
            Feature.FontTrueTypeUnembedded, Feature.CIDFontTrueTypeUnembedded, Feature.CIDFontType1Unembedded, Feature.HalftoneName, 
            Feature.HalftoneNot1or5, Feature.FilterLZW, Feature.FilterInlineLZW,
            Feature.BadBoxNesting, Feature.PageIsSeparationPlate, Feature.PDFVersion14, Feature.PDFVersion15, Feature.PDFVersion16, 
            Feature.PDFVersion17, Feature.PDFVersion18,
            Feature.BothTrimAndArtBox, Feature.MissingTrimAndArtBox, Feature.OPI,
            Feature.TransferFunctionIsDefault, Feature.TransferFunctionIsIdentity, Feature.TransferFunctionIsOther, Feature.TransferFunction,
            Feature.Transparency, Feature.ImageTransparency, Feature.FontEmbeddingRestrictions, 
            Feature.EmbeddedFiles, Feature.InvalidColorProfile, Feature.HasMultipleOutputIntents,
            Feature.FilterJPX, Feature.FilterJBIG2, Feature.OptionalContent, Feature.ImageDepth16, Feature.UTF16Encoding
    }, new Feature[] {
        Feature.HasCreationDate, Feature.HasDocID, Feature.InfoMeetsPDFX3_2002, Feature.HasModDate, Feature.HasOutputIntent, 
        Feature.HasOutputIntentGTS_PDFX, Feature.HasTitle, Feature.HasTrapped, Feature.UncompressedXRef
    });
    

    /**
     * Makes the minimum modifications required to comply with the PDF/X-3:2003 standard. 
     */
    public final static OutputProfile PDFX3_2003 = new OutputProfile("PDF/X-3:2003", new Feature[] {
            Feature.AnnotationsInPage, Feature.AlternateImagePrints, 
            Feature.Actions, Feature.ActionsInBookmarks, Feature.JavaScript, Feature.BadTrapNetAnnotation, Feature.Encryption,
            Feature.DeviceGrayWithRGBIntent, Feature.DeviceRGBWithCMYKIntent, Feature.DeviceCMYKWithRGBIntent, Feature.DeviceCMYKWithGrayIntent, 
            Feature.ICCProfileNotOutput, Feature.ICCProfileBadColorComponentCount,
            Feature.PostScriptXObject, Feature.FontStandard14, Feature.FontType1Unembedded,
            Feature.FontTrueTypeUnembedded, Feature.CIDFontTrueTypeUnembedded, Feature.CIDFontType1Unembedded, Feature.HalftoneName, 
            Feature.HalftoneNot1or5, Feature.FilterLZW, Feature.FilterInlineLZW,
            Feature.BadBoxNesting, Feature.PageIsSeparationPlate, Feature.PDFVersion15, Feature.PDFVersion16, 
            Feature.PDFVersion17, Feature.PDFVersion18,
            Feature.BothTrimAndArtBox, Feature.MissingTrimAndArtBox, Feature.OPI,
            Feature.TransferFunctionIsDefault, Feature.TransferFunctionIsIdentity, Feature.TransferFunctionIsOther, Feature.TransferFunction,
            Feature.Transparency, Feature.ImageTransparency, Feature.FontEmbeddingRestrictions, Feature.ViewBoxNotBleedBox,
            Feature.EmbeddedFiles, Feature.InvalidColorProfile, Feature.HasMultipleOutputIntents,
            Feature.FilterJPX, Feature.FilterJBIG2, Feature.OptionalContent, Feature.ImageDepth16, Feature.UTF16Encoding
    }, new Feature[] {
        Feature.HasCreationDate, Feature.HasDocID, Feature.InfoMeetsPDFX3_2003, Feature.HasModDate, Feature.HasOutputIntent, 
        Feature.HasOutputIntentGTS_PDFX, Feature.HasTitle, Feature.HasTrapped, Feature.UncompressedXRef
    });

    /**
     * The same profile as {@link #PDFX3_2003}.
     */
    public final static OutputProfile PDFX3_2003_Acrobat = PDFX3_2003;

    /**
     * Ensures the PDF does not comply with any PDF/X standard, by denying the
     * PDF/X information dictionary entries and the GTS_PDFX OutputIntent.
     */
    public final static OutputProfile NotPDFX = new OutputProfile("Not PDF/X", new Feature[] {
        Feature.InfoMeetsPDFX1a_2001, Feature.InfoMeetsPDFX1a_2003, 
        Feature.InfoMeetsPDFX3_2003, Feature.InfoMeetsPDFX3_2002,
        Feature.HasOutputIntentGTS_PDFX
    }, new Feature[] {
    });

    /**
     * Makes the minimum modifications required to comply with the PDF/A-1b:2005 standard
     */
    public final static OutputProfile PDFA1b_2005 = new OutputProfile("PDF/A-1b:2005", new Feature[] {
        // Syntax conformance
        Feature.HeaderNotAtStart, Feature.TrailerNotAtEnd, Feature.NoFourByteComment,
        Feature.FileIsDamaged, Feature.ImperfectWhitespace, Feature.StreamLengthIncorrect, Feature.NoEOLStream, Feature.OddHexString, 
        Feature.DocIDMismatch,
        // No LZW compression allowed
        Feature.FilterLZW, Feature.FilterInlineLZW, Feature.FFilter,
        // No layers and No Encryption
        Feature.OptionalContent, Feature.Encryption, 
        // No embedded files, OPI or referencing external content
        Feature.EmbeddedFiles, Feature.OPI, Feature.AlternateImage, 
        Feature.InterpolatedImage, Feature.RenderingIntentUnknown, Feature.UnknownStreamOperator, Feature.PostScriptXObject, 
        Feature.ReferenceXObject, Feature.TransferFunctionIsOther, Feature.TransferFunctionIsIdentity, 
        // Font conformance
        Feature.InvalidFont, Feature.BXEXOperator,
        Feature.CIDSystemInfoAndCMapNotCompatible, Feature.CIDFontTrueTypeWithoutCIDToGIDMap, Feature.CMapEmbeddedWithInvalidWMode,
        Feature.UnembeddedCMap, Feature.FontType1SubsetWithoutCharset, 
        Feature.CIDFontSubsetWithoutCIDSet, Feature.FontWithMissingGlyphs, Feature.FontWidthsNotConsistent,
        Feature.NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding, Feature.SymbolicTrueTypeWithEncodingEntry, 
        Feature.SymbolicTrueTypeWithoutOneEncoding, Feature.FontStandard14, Feature.FontType1Unembedded,
        Feature.FontTrueTypeUnembedded, Feature.CIDFontTrueTypeUnembedded, Feature.CIDFontType1Unembedded, Feature.FontEmbeddingRestrictions,
        // Form conformance
        Feature.NeedAppearancesNotFalse, 
        // No actions allowed (except goto)
        Feature.ActionImportData, Feature.JavaScript, Feature.ICCProfileVersion4, Feature.ICCProfileVersion3, 
        Feature.ICCProfileBadColorComponentCount,
        Feature.ActionLaunch, Feature.ActionMovie, Feature.ActionResetForm, Feature.ActionSound, Feature.ActionNamedOther, 
        Feature.ActionUnknown, Feature.ActionsOnWidgets, Feature.ActionGoToBadPage, Feature.AdditionalActions, 
        // No annotations other than those allowed
        Feature.AnnotationSound, Feature.AnnotationMovie, Feature.AnnotationTransparency, Feature.AnnotationPrintFlagNotSet, 
        Feature.AnnotationHiddenFlagSet, Feature.AnnotationInvisibleFlagSet, Feature.AnnotationNoViewFlagSet,
        Feature.AnnotationTextNoZoomFlagNotSet, Feature.AnnotationTextNoRotateFlagNotSet, Feature.AnnotationWithUnpredictableAppearance,
        // Annotation types that are not allowed
        Feature.AnnotationPolygon, Feature.AnnotationPolyLine, Feature.AnnotationCaret, Feature.AnnotationScreen, 
        Feature.AnnotationWatermark, Feature.Annotation3D, Feature.AnnotationProjection, 
        Feature.AnnotationRichMedia, Feature.AnnotationUnknown,
        // XMP metadata conformance
        Feature.BadXMPMetaData, Feature.XMPMetaDataIsFiltered, Feature.XMPMetaDataInfoMismatch, 
        Feature.XMPMetaDataXpacketFormatError, Feature.PDFAExtensionSchemaUndefinedElement, Feature.PDFAExtensionSchemaWrongPrefix,
        Feature.PDFAExtensionSchemaMalformed, Feature.PDFAExtensionSchemaNoValueType, Feature.PDFAExtensionSchemaNoDescription,
        Feature.PDFAExtensionSchemaUndefinedValueType, Feature.PDFAExtensionSchemaIncompatibleValueType,
        // Syntax Limits
        Feature.IntegerOverflow, Feature.ArrayOverflow, 
        Feature.DictionaryOverflow, Feature.StringOverflow, Feature.NameOverflow,
        // Colorspace limits
        Feature.Device9ColorSpace,
        // Transparency
        Feature.Transparency, Feature.ImageTransparency, Feature.TransparencyGroup, Feature.ComplexBlendMode,
        Feature.InvalidColorProfile,
        // Device Colors or Annotation Colors mismatch output intents
        Feature.DeviceRGBWithCMYKIntent, Feature.DeviceRGBWithGrayIntent, Feature.DeviceCMYKWithRGBIntent,
        Feature.DeviceCMYKWithGrayIntent, Feature.AnnotationColorMismatchesIntent, Feature.HasMultipleDifferentOutputIntents,
        Feature.HasUnembeddedOutputIntent
    }, new Feature[] { 
        Feature.HasDocID, Feature.InfoMeetsPDFA1b_2005, Feature.XMPMetaData, Feature.HasOutputIntentGTS_PDFA1 
    });

    /**
     * A copy of {@link #PDFA1b_2005} that requires an OutputIntent of GTS_PDFA
     * instead of GTS_PDFA1.
     */
    public final static OutputProfile PDFA1b_2005_Acrobat = new OutputProfile(PDFA1b_2005, "PDF/A-1b:2005 (Acrobat)");
    static {
        // This profile is built by the copy constructor, which leaves locked false, unlike the
        // profiles built from Feature arrays. The BitSet is edited directly, which skips the
        // denied check in setRequired. The GTS_PDFA1 intent requirement is swapped for GTS_PDFA.
        PDFA1b_2005_Acrobat.requiredFeatures.clear(Feature.HasOutputIntentGTS_PDFA1.index);
        PDFA1b_2005_Acrobat.requiredFeatures.set(Feature.HasOutputIntentGTS_PDFA.index);
    }

    /**
     * Starts unlocked, with empty BitSets and null output intents.
     */
    OutputProfile(String profileName) {
        this.profileName = profileName;
        deniedFeatures = new BitSet();
        requiredFeatures = new BitSet();
        setFeatures = new BitSet();
    }

    /**
     * Denied features are applied before required ones, so a feature listed in both arrays makes
     * setRequired throw IllegalStateException during class initialisation. locked is set only at
     * the end because setDenied and setRequired refuse to change a locked profile. A null array
     * adds no constraints.
     */
    OutputProfile(String profileName, Feature[] denied, Feature[] required) {
        this(profileName);
        if (denied != null) {
            for (int i=0;i<denied.length;i++) {
                setDenied(denied[i]);
            }
        }
        if (required != null) {
            for (int i=0;i<required.length;i++) {
                setRequired(required[i]);
            }
        }
        locked = true;
    }

    /**
     * Create a new OutputProfile that contains an OutputIntents based on
     * arguments passed in.
     */
    public OutputProfile(OutputProfile source, String subsubtype, String registry, String info, String condition, ICC_Profile profile) {
        // Copies all features from source, keeping source's name for now. The name is replaced
        // below, and the copied output intents are replaced by a new array.
        this(source, null);
        try {
            // With an sRGB subsubtype and no condition, a default condition string is used; an
            // explicit condition is left as given.
            if ("sRGB".equals(subsubtype) && condition == null) {
                condition = "sRGB iEC61966-2.1";
            }
        } catch (Throwable t) {}
        profileName = source.profileName+" ("+subsubtype+")";
        // This is always a new array. The profile therefore has non-null, possibly empty, output
        // intents even when subsubtype is null or no GTS_ intent is required.
        outputIntents = new PDFArray(1);
        OutputIntent outputIntent = null;
        // One OutputIntent is added for each GTS_ output intent feature that source requires, all
        // built from the same arguments. PDFA1b_2005 gives one GTS_PDFA1 intent; the PDF/X
        // profiles give one GTS_PDFX intent.
        if (subsubtype != null) {
            if (requiredFeatures.get(Feature.HasOutputIntentGTS_PDFX.index)) {
                outputIntent = new OutputIntent("GTS_PDFX", subsubtype, condition, registry, info, profile);
                outputIntents.add(outputIntent);
            }
            if (requiredFeatures.get(Feature.HasOutputIntentGTS_PDFA.index)) {
                outputIntent = new OutputIntent("GTS_PDFA", subsubtype, condition, registry, info, profile);
                outputIntents.add(outputIntent);
            }
            if (requiredFeatures.get(Feature.HasOutputIntentGTS_PDFA1.index)) {
                outputIntent = new OutputIntent("GTS_PDFA1", subsubtype, condition, registry, info, profile);
                outputIntents.add(outputIntent);
            }
        }
    }

    /**
     * Create a new OutputProfile that is a copy of another OutputProfile
     */
    public OutputProfile(OutputProfile copy) {
        this(copy, copy.profileName+" (Copy)");
    }
    
    OutputProfile(OutputProfile copy, String profileName) {
        // The BitSets are cloned so changes to the copy never reach the source. This is what lets
        // a locked static profile be copied and then edited.
        this.deniedFeatures = (BitSet)copy.deniedFeatures.clone();
        this.requiredFeatures = (BitSet)copy.requiredFeatures.clone();
        this.setFeatures = (BitSet)copy.setFeatures.clone();
        // A null name keeps the source's name.
        this.profileName = (profileName == null ? copy.profileName : profileName);
        this.locked = false;
        // Null output intents stay null; otherwise copy is called with a fresh IdentityMap.
        this.outputIntents = copy.getOutputIntents() == null ? null : (PDFArray)copy.getOutputIntents().deepCopy(new IdentityMap());
    }

    /**
     * Return <code>true</code> if the Feature is set in this OutputProfile.
     */
    public boolean isSet(Feature feature) {
        return setFeatures.get(feature.index);
    }
    
    /**
     * Deny a feature in this OutputProfile.
     * @param feature the Feature to prohibit
     * @see #isDenied
     */
    public void setDenied(Feature feature) {
        // A feature that is already required or already set cannot be denied. This check runs
        // before the lock check, so a locked profile can report either message.
        if(requiredFeatures.get(feature.index)||setFeatures.get(feature.index))
            throw new IllegalStateException("Denied Feature "+""+"\""+feature.name+"\" required or already set in "+""+"\""+profileName+"\""+" output profile");
        if (locked)
            throw new IllegalStateException("Cannot modify a static OutputProfile - copy it first");
        deniedFeatures.set(feature.index);
    }
    
    /**
     * Require a feature in this OutputProfile.
     * @param feature the Feature to require
     * @see #isRequired
     */
    public void setRequired(Feature feature) {
        // Only the denied bits are checked, so a feature already set may still be made required.
        if(deniedFeatures.get(feature.index))
            throw new IllegalStateException("Required Feature "+""+"\""+feature.name+"\" not allowed in "+""+"\""+profileName+"\""+" output profile");
        if (locked)
            throw new IllegalStateException("Cannot modify a static OutputProfile - copy it first");
        requiredFeatures.set(feature.index);
    }

    /** 
     * Stop denying the specified Feature in this OutputProfile
     * @param feature the Feature to allow
     * @see #isDenied
     */
    public void clearDenied(Feature feature) {
        // Only the lock is checked. Clearing a feature that is not denied changes nothing.
        if (locked)
            throw new IllegalStateException("Cannot modify a static OutputProfile - copy it first");
        deniedFeatures.clear(feature.index);
    }

    /**
     * Stop requiring the specified Feature in this OutputProfile
     * @param feature the Feature to no longer require
     * @see #isRequired
     */
    public void clearRequired(Feature feature) {
        // Only the lock is checked. Clearing a feature that is not required changes nothing.
        if (locked)
            throw new IllegalStateException("Cannot modify a static OutputProfile - copy it first");
        requiredFeatures.clear(feature.index);
    }

    /**
     * Return <code>true</code> if the Feature is denied in this OutputProfile
     */
    public boolean isDenied(Feature feature) {
        return deniedFeatures.get(feature.index);
    }

    /**
     * Return <code>true</code> if this profile specifies that the Feature must be set
     * in order for this OutputProfile to be met.
     */
    public boolean isRequired(Feature feature) {
        return requiredFeatures.get(feature.index);
    }

    /**
     * Clear a Feature, notifying the Feature if it was set.
     */
    synchronized void clear(Feature feature) {
        // onClear fires only on a set-to-clear transition, so clearing an unset feature does
        // nothing. Only this method and set are synchronized; setDenied, setRequired and the clear
        // methods are not.
        if (setFeatures.get(feature.index)) {
            setFeatures.clear(feature.index);
            feature.onClear(this);
        }
    }

    /**
     * Records a feature as in use. The denied check runs before the lock check, and a denied
     * feature always throws, so callers that may meet a denied feature go through applyFeature
     * instead. The bit is set before onSet runs, so an onSet that sets other features cannot fire
     * this feature's onSet again. onSet fires once per clear-to-set transition. The method is
     * synchronized, and Java monitors are reentrant, so nested set calls from onSet on the same
     * profile proceed.
     */
    synchronized void set(Feature feature) {
        if(deniedFeatures.get(feature.index))
            throw new IllegalStateException("Feature "+""+"\""+feature.name+"\" not allowed in "+""+"\""+profileName+"\""+" output profile");
        if (locked)
            throw new IllegalStateException("Cannot modify a static OutputProfile - copy it first");
        if (!setFeatures.get(feature.index)) {
            setFeatures.set(feature.index);
            feature.onSet(this);
        }
    }

    /**
     * A denied feature is stripped from the document through removeFeature, which clears the bit
     * when removal succeeds. Any other feature is recorded as set. That branch can only throw if
     * the profile is locked, since the feature was just found not to be denied.
     */
    void applyFeature(Feature feature, PDF pdf) {
        if (isDenied(feature)) {
            feature.removeFeature(pdf, this);
        } else {
            set(feature);
        }
    }
    
    /**
     * Return the identifier for this output profile
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * Copies every set feature through set, so onSet hooks run here. A feature this profile denies
     * throws IllegalStateException partway through, and the features copied before it stay set.
     */
    void setFeaturesFrom(OutputProfile source) {
        for (int j=0;j<Feature.ALL.length;j++) {
            Feature feature = Feature.ALL[j];
            if (source.isSet(feature))
                set(feature);
        }
    }

    PDFArray getOutputIntents() {
        return outputIntents;
    }

    void setOutputIntents(PDFArray outputIntents) {
        this.outputIntents = outputIntents;
    }

    /**
     * Return a list of things that are making this OutputProfile incompatible with the one
     * passed in, or null if it's compatible
     */
    public Feature[] isCompatibleWith(OutputProfile o) {
        // A feature counts against compatibility when it is set here but denied by o, or not set
        // here but required by o. Exemption is decided against this profile, not against o. For
        // example, the GTS_PDFA1 intent required by PDFA1b_2005 is not reported while this profile
        // has no DeviceDependentColor set.
        List set = new ArrayList();
        for (int i=0;i<Feature.ALL.length;i++) {
            Feature feature = Feature.ALL[i];
            if((isSet(feature) && o.isDenied(feature)) || (!isSet(feature) && o.isRequired(feature))) {
                if (!feature.isExempt(this)) {
                    set.add(feature);
                }
            }
        }
        // Returns null, never an empty array, when the profiles are compatible.
        return set.size() == 0 ? null : (Feature[])set.toArray(new Feature[0]);
    }

    /**
     * Get the minimum PDF version needed to support the set features, as
     * an integer - 0-8 for pdf 1.0 - 1.8
     */    
    int getMinimumPDFVersion() {
        // Starts at 3, so the result is never below 3 (PDF 1.3). Only set features can raise it.
        // For example, with FilterJPX (5) and AES256Encryption (7) set, the result is 7, meaning
        // PDF 1.7.
        int version = 3;
        for(int j=0;j<Feature.ALL.length;j++) {
            Feature f = Feature.ALL[j];
            if (f.minVersion > version && isSet(f)) {
                version = f.minVersion;
            }
        }
        return version;
    }

    /**
     * Entries that are not OutputIntent objects are skipped, and the first entry whose S name
     * matches wins. Returns null when the profile has no output intents.
     */
    private OutputIntent findOutputIntent(String identifier) {
        if (outputIntents == null) {
            return null;
        }
        for (int i=0;i<outputIntents.size();i++) {
            if(outputIntents.get(i) instanceof OutputIntent) {
                OutputIntent intent = (OutputIntent)outputIntents.get(i);
                if (intent.getName("S").equals(identifier))
                    return intent;
            }
        }
        return null;
    }

    /**
     * Get the destination ICC profile contained in this OutputProfile's
     * OutputIntent matching the specified identifier (one of GTS_PDFX,
     * GTS_PDFA or GTS_PDFA1)
     * @return the destination ICC profile, or <code>null</code> if not present
     */
    public ICC_Profile getOutputIntentDestinationProfile(String identifier) {
        // Like the getters below, this returns null when no intent has the given identifier.
        return findOutputIntent(identifier) == null ? null : findOutputIntent(identifier).getDestProfile();
    }

    /**
     * Get the output condition identifier of the OutputIntent matching the
     * specified identifier (one of GTS_PDFX, GTS_PDFA or GTS_PDFA1).
     * @return the identifier, or <code>null</code> if not present
     */
    public String getOutputConditionIdentifier(String identifier) {
        return findOutputIntent(identifier) == null ? null : findOutputIntent(identifier).getOutputConditionIdentifier();
    }

    /**
     * Get the output condition of the specified output intent.
     * @param identifier the OutputIntent to use (GTS_PDFX, GTS_PDFA or GTS_PDFA1)
     * @return the Output Condition, or <code>null</code> if not present
     */
    public String getOutputCondition(String identifier) {
        return findOutputIntent(identifier) == null ? null : findOutputIntent(identifier).getOutputCondition();
    }

    /**
     * Get the Output Intent info for the given identifier
     */
    public String getOutputIntentInfo(String identifier) {
        return findOutputIntent(identifier) == null ? null : findOutputIntent(identifier).getInfo();
    }

    /**
     * Get the output condition registry of the specified output intent.
     * @param identifier the OutputIntent to use (GTS_PDFX, GTS_PDFA or GTS_PDFA1)
     * @return the Output Condition Registry, or <code>null</code> if not present
     */
    public String getOutputConditionRegistry(String identifier) {
        return findOutputIntent(identifier) == null ? null : findOutputIntent(identifier).getRegistryName();
    }
    
    /**
     * Return information about the fonts in the document. This always
     * returns <code>null</code>.
     */
    public Set getFontInfo() {
        return null;
    }
    
    public String toString() {
        String denied = "";
        String set = "";
        String required = "";
        for (int i=0;i<Feature.ALL.length;i++) {
            Feature feature = Feature.ALL[i];
            if (isDenied(feature))
                denied += ", "+feature;
            if (isSet(feature))
                set += ", "+feature;
            if (isRequired(feature))
                required += ", "+feature;
        }
        // substring(2) drops the leading ", " added before the first entry, so ", A, B" becomes "
        // DENIED={A, B}". Empty groups are left out entirely, so a profile with nothing in any
        // group prints as "[Name:]".
        if (denied.length()!=0)
            denied = " DENIED={"+denied.substring(2)+"}";
        if (required.length()!=0)
            required = " REQUIRED={"+required.substring(2)+"}";
        if (set.length()!=0)
            set = " SET={"+set.substring(2)+"}";
        return "["+profileName+":"+denied+required+set+"]";
    }

// --------------------------------------------------------------------------

    /**
     * Represents a PDF Feature that may be set (used in the PDF), and that an
     * {@link OutputProfile} may require or deny.
     * <p>
     * The {@link #removeFromDocument} and {@link #addToDocument} methods are used to
     * remove the feature from, or add it to, a document where this is possible.
     */
    public static class Feature {
        /**
         * All known Features.
         */
        public final static Feature[] ALL;
        
        final int index;
        final int minVersion;
        final String name, description;
        final boolean documentLevel;

        /**
         * This list must be initialised before the first Feature constant below, because static
         * fields initialise in textual order and every Feature constructor adds itself here. count
         * starts at 0 and supplies the next index.
         */
        static List registry = new ArrayList();
        private static int count;

        /** 
         * The Feature indicating the PDF is a PDF 1.0 document
         */ 
        public final static Feature PDFVersion10 = new Feature("PDF version is 1.0", "The PDF header describes this document as version 1.0", 0, true);

        /** 
         * The Feature indicating the PDF is a PDF 1.1 document
         */ 
        public final static Feature PDFVersion11 = new Feature("PDF version is 1.1", "The PDF header describes this document as version 1.1", 1, true);

        /** 
         * The Feature indicating the PDF is a PDF 1.2 document
         */ 
        public final static Feature PDFVersion12 = new Feature("PDF version is 1.2", "The PDF header describes this document as version 1.2", 2, true);

        /** 
         * The Feature indicating the PDF is a PDF 1.3 document
         */ 
        public final static Feature PDFVersion13 = new Feature("PDF version is 1.3", "The PDF header describes this document as version 1.3", 3, true) {
            // The document is not changed here. The message is logged and removeFeature clears the
            // version feature.
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return "Version number will be downgraded";
            }
        };

        /** 
         * The Feature indicating the PDF is a PDF 1.4 document
         */ 
        public final static Feature PDFVersion14 = new Feature("PDF version is 1.4", "The PDF header describes this document as version 1.4", 4, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return "Version number will be downgraded";
            }
        };

        /** 
         * The Feature indicating the PDF is a PDF 1.5 document
         */ 
        public final static Feature PDFVersion15 = new Feature("PDF version is 1.5", "The PDF header describes this document as version 1.5", 5, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return "Version number will be downgraded";
            }
        };

        /** 
         * The Feature indicating the PDF is a PDF 1.6 document
         */ 
        public final static Feature PDFVersion16 = new Feature("PDF version is 1.6", "The PDF header describes this document as version 1.6", 6, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return "Version number will be downgraded";
            }
        };

        /**
         * The Feature indicating the PDF is a PDF 1.7 document
         */ 
        public final static Feature PDFVersion17 = new Feature("PDF version is 1.7", "The PDF header describes this document as version 1.7", 7, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return "Version number will be downgraded";
            }
        };

        /**
         * The Feature indicating the PDF is a PDF 1.8 document
         */ 
        final static Feature PDFVersion18 = new Feature("PDF version is 1.8", "The PDF header describes this document as version 1.8", 8, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return "Version number will be downgraded";
            }
        };

        /**
         * The Feature indicating the PDF has a document ID.
         */ 
        public final static Feature HasDocID      = new Feature("Document ID is set", "The PDF has a Document ID set. This is the recommended practice for all PDFs", 0, true);

        /**
         * The Feature indicating the Linearized PDF has two Document IDs which should be identical but which aren't.
         */
        public final static Feature DocIDMismatch = new Feature("Document ID mismatch between trailers", "The Linearized PDF has mismatching Document IDs in the two trailers.", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // A null message means the feature is cleared with nothing logged and the document
                // left unchanged.
                return null;    // the document is left unchanged
            } 
        };
        
        /**
         * The Feature indicating the document information dictionary contains a title
         * entry.
         */ 
        public final static Feature HasTitle      = new Feature("Title set", "The PDF Info Dictionary specifies a Title", 0, true);
        
        /**
         * The Feature indicating the document information dictionary contains an Author
         * entry.
         */ 
        public final static Feature HasAuthor     = new Feature("Author set", "The PDF Info Dictionary specifies a document Author", 0, true);
        
        /**
         * The Feature indicating the document information dictionary specifies a Subject
         * entry.
         */ 
        public final static Feature HasSubject    = new Feature("Subject set", "THe PDF Info Dictionary specifies a document Subject", 0, true);
        
        /**
         * The Feature indicating the document information dictionary specifies a Producer
         * entry.
         */ 
        public final static Feature HasProducer   = new Feature("Producer set", "The PDF Info Dictionary specifies the software that produced the PDF", 0, true);
        
        /**
         * The Feature indicating the document information dictionary specifies a Creator
         * entry.
         */ 
        public final static Feature HasCreator    = new Feature("Creator set", "The PDF Info Dictionary specifies the software that created the PDF", 0, true);
        
        /**
         * The Feature indicating the document information dictionary specifies a Creation
         * Date entry.
         */ 
        public final static Feature HasCreationDate = new Feature("Creation Date set", "The PDF Info Dictionary specifies the date the PDF was first created", 0, true);
        
        /**
         * The Feature indicating the document information dictionary specifies a Modification
         * Date entry.
         */ 
        public final static Feature HasModDate    = new Feature("Last Modified Date set", "The PDF Info Dictionary specifies the date the PDF was last modified. This is the recommended practice for all PDFs", 0, true);
        
        /**
         * The Feature indicating the document information dictionary specifies whether
         * the PDF has been trapped.
         */ 
        public final static Feature HasTrapped    = new Feature("Trapped set", "The PDF Info Dictionary specifies if the PDF has been trapped. This is required for PDF/X and PDF/A", 0, true);

        /**
         * The Feature indicating the document is Linearized
         */ 
        public final static Feature Linearized    = new Feature("Linearized", "The PDF has been Linearized (also known as \"optimized for web\")", 0, true) {
            // An exempt feature is never reported by isCompatibleWith, whatever a profile requires
            // or denies.
            boolean isExempt(OutputProfile op) { return true; }
        };

        /**
         * The Feature indicating the PDF contains multiple revisions.
         */ 
        public final static Feature MultipleRevisions = new Feature("Multiple Revisions", "The PDF has multiple revisions", 0, true) {
            boolean isExempt(OutputProfile op) { return true; }
        };
        
        /**
         * The Feature indicating the document uses a regular, uncompressed XRef table.
         */ 
        public final static Feature UncompressedXRef = new Feature("Regular XRef table", "The PDF has an uncompressed XRef table, suitable for Acrobat 5.0 and earlier", 0, true) {
            String addToDocument(PDF pdf, OutputProfile op) {
                // The writer writes a regular table unless a compressed one is required
                if (op.isRequired(CompressedXRef)) {
                    throw new UnsupportedOperationException();
                }
                return null;
            }
        };

        /**
         * The Feature indicating the document uses "compressed" XRef Streams
         * introduced in PDF 1.5.
         */ 
        public final static Feature CompressedXRef = new Feature("Compressed XRef table", "The PDF has a compressed XRef table and cannot be loaded by Acrobat 5.0 or earlier", 5, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // The Filter and DecodeParms entries are removed, and null is returned, so nothing
                // is logged.
                pdf.remove("Filter");
                pdf.remove("DecodeParms");
                return null;
            }
        };

        /**
         * The Feature indicating the Document has Bookmarks
         */
        public final static Feature Bookmarks     = new Feature("Bookmarks", "The PDF has a Bookmark tree", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.getDictionary("Root").remove("Outlines");
                return null;
            }
            String addToDocument(PDF pdf, OutputProfile op) {
                // Returns null, so nothing is logged and addFeature then records the feature.
                pdf.getBookmarks();
                return null;
            }
        };
        
        /**
         * The Feature indicating that thumbnails have been generated for this document
         */
        public final static Feature Thumbnails    = new Feature("Thumbnails", "The PDF has thumbnail bitmaps", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                for (int i=0;i<pdf.getNumberOfPages();i++) {
                    pdf.getPage(i).remove("Thumb");
                }
                return null;
            }
        };

        /**
         * The Feature indicating the Document has PageLabels set
         */
        public final static Feature PageLabels     = new Feature("PageLabels", "The PDF has page labels", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.getDictionary("Root").remove("PageLabels");
                return null;
            }
        };

        /**
         * The Feature indicating the Document has Articles (also known as "Threads")
         */
        public final static Feature Articles      = new Feature("Document has Articles", "The PDF has \"Articles\" (sometimes called \"Threads\")", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.getDictionary("Root").remove("Threads");
                return null;
            }
        };
        
        /**
         * The Feature indicating the Document is a Tagged PDF
         */
        public final static Feature TaggedPDF     = new Feature("PDF is Tagged", "The PDF is a \"Tagged PDF\" and contains structural information", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.getDictionary("Root").remove("StructTreeRoot");
                return null;
            }
        };
        
        /**
         * The Feature indicating the Document specifies a natural language.
         */
        public final static Feature LanguageSpecified = new Feature("Document has Language specified", "The PDF has a natural language specified", 0, true);

        /**
         * The Feature indicating the Document contains Reader Extensions.
         */
        public final static Feature ReaderExtensions = new Feature("Reader Extensions", "The PDF contains Reader Extensions. These are usually added by LiveCycle and grant additional rights on the document if used in Acrobat Reader, such as the filling of forms.", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.getDictionary("Root").getDictionary("Perms").remove("UR");
                pdf.getDictionary("Root").getDictionary("Perms").remove("UR3");
                return null;
            }
        };

        /**
         * The Feature indicating that XMP metadata is present in the document
         */
        public final static Feature XMPMetaData   = new Feature("XMP Metadata", "The PDF includes XMP metadata", 0, true) {
             String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.getDictionary("Root").remove("Metadata");
                return null;
            }
       };

       /**
        * The Feature indicating that the XMP metadata is not conformant with
        * the XMP specification.
        */
       public final static Feature BadXMPMetaData = new Feature("Metadata does not match XMP format", "The PDF contains XMP metadata that does not match the XMP specification. This is not allowed in PDF/A", 0, true);

       /**
        * The Feature indicating that the XMP metadata has a /Filter key
        * and therefore is not compliant with the PDF/A specification
        */
       public final static Feature XMPMetaDataIsFiltered = new Feature("Metadata has a Filter key", "The PDF contains XMP metadata that is encoded using a filter. This is not allowed in PDF/A", 0, false);

       /**
        * The Feature indicating the the XMP metadata does not match all the 
        * matching entries in the information directory. This is not compliant
        * with the PDF/A specification.
        */
       public final static Feature XMPMetaDataInfoMismatch = new Feature("Metadata does not match information dictionary", "The PDF contains XMP metadata that does not match the information dictionary. This is not allowed in PDF/A", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // i counts how many of the eight info/XMP pairs return true from matchesXmp or
                // matchesXmpDate, so the message reports a number from 0 to 8.
                int i = 0;
                if (pdf.matchesXmp("Title", "dc:title")) {
                    i++;
                }
                if (pdf.matchesXmp("Author", "dc:creator")) {
                    i++;
                }
                if (pdf.matchesXmp("Subject", "dc:description")) {
                    i++;
                }
                if (pdf.matchesXmp("Keywords", "pdf:Keywords")) {
                    i++;
                }
                if (pdf.matchesXmp("Creator", "xmp:CreatorTool")) {
                    i++;
                }
                if (pdf.matchesXmp("Producer", "pdf:Producer")) {
                    i++;
                }
                if (pdf.matchesXmpDate("CreationDate", "xmp:CreateDate")) {
                    i++;
                }
                if (pdf.matchesXmpDate("ModDate", "xmp:ModifyDate")) {
                    i++;
                }
                return i+" info dictionary entries updated";
            }
        };

       /**
        * The Feature indicating the the XMP metadata has a malformed xpacket header.
        */
       public final static Feature XMPMetaDataXpacketFormatError = new Feature("Metadata contains malformed xpacket header", "The PDF contains XMP metadata with a malformed xpacket header. This is not allowed in PDF/A", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                String errormsg = "No XMP metadata!";
                // With no XMP present, or when writing fails with IOException, the text is
                // returned as the message and removeFeature still clears the feature.
                if(pdf.xmp != null) {
                    PDFDictionary root = pdf.getDictionary("Root");
                    StringWriter w = new StringWriter();
                    try {
                        pdf.xmp.write(w);
                        root.setMetaData(w.toString());
                        errormsg = "XMP metadata rewritten";
                    } catch(IOException e) {
                        errormsg = e.getMessage();
                    }
                }
                return errormsg;
            }
        };

       /**
        * The Feature indicating that the XMP metadata has an unknown element
        */
       final static Feature PDFAExtensionSchemaUndefinedElement = new Feature("PDF/A Extension Schema undefined for unknown element in XMP metadata", 0, false) {
           String removeFromDocument(PDF pdf, OutputProfile op) {
                String errormsg = "No XMP metadata!";
                if(pdf.xmp != null) {
                    // The schemas are added before serialising, so they are part of the metadata
                    // written back.
                    pdf.xmp.addPdfaSchemas();
                    PDFDictionary root = pdf.getDictionary("Root");
                    StringWriter w = new StringWriter();
                    try {
                        pdf.xmp.write(w);
                        root.setMetaData(w.toString());
                        errormsg = "PDF/A schema definitions added to metadata";
                    } catch(IOException e) {
                        errormsg = e.getMessage();
                    }
                }
                return errormsg;
            }
       };

       /**
        * The Feature indicating that the XMP metadata has a PDF/A Extension Schema element with the wrong prefix
        */
       final static Feature PDFAExtensionSchemaWrongPrefix = new Feature("PDF/A Extension Schema element has incorrect prefix in XMP metadata", 0, false);

       /**
        * The Feature indicating that the XMP metadata has a malformed PDF/A Extension Schema
        */
       final static Feature PDFAExtensionSchemaMalformed = new Feature("PDF/A Extension Schema malformed schema in XMP metadata", 0, false);

       /**
        * The Feature indicating that the XMP metadata has a PDF/A Extension Schema with property with no value type
        */
       final static Feature PDFAExtensionSchemaNoValueType = new Feature("PDF/A Extension Schema has no valueType for property in XMP metadata", 0, false);

       /**
        * The Feature indicating that the XMP metadata has a PDF/A Extension Schema with property with no description
        */
       final static Feature PDFAExtensionSchemaNoDescription = new Feature("PDF/A Extension Schema has no description for property in XMP metadata", 0, false);

       /**
        * The Feature indicating that the XMP metadata has a PDF/A Extension Schema with property with an undefined value type
        */
       final static Feature PDFAExtensionSchemaUndefinedValueType = new Feature("PDF/A Extension Schema has undefined value type for property in XMP metadata", 0, false);

       /**
        * The Feature indicating that the XMP metadata has a PDF/A Extension Schema with property with an incompatible value type
        */
       final static Feature PDFAExtensionSchemaIncompatibleValueType = new Feature("PDF/A Extension Schema defines incompatible value type for property in XMP metadata", 0, false);

        /**
         * The Feature indicating the PDF contains Actions (whether on pages, annotations,
         * bookmarks or the PDF itself).
         */ 
        public final static Feature Actions       = new Feature("Actions", "The PDF contains Actions (possibly on bookmarks, pages, annotations or the PDF itself). Actions are not allowed under PDF/X", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // A null type removes every action from the document, pages, fields, widgets,
                // links and bookmarks.
                return removeAnnotationType(null, false, pdf, op);
            }
        };

        public final static Feature AdditionalActions = new Feature("AdditionalActions", "The PDF contains additional actions (possibly on pages, annotations or the PDF itself). Additional Actions are not allowed under PDF/X", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // With additionalOnly set, the type is used only in the message. Document actions
                // other than those on Event.OPEN are removed, all page, field, widget and link
                // actions are removed, and bookmarks are left untouched.
                return removeAnnotationType("Additional", true, pdf, op);
            }
        };
        /**
         * The Feature indicating that Actions are present on the document itself.
         */ 
        public final static Feature ActionsOnDocument = new Feature("ActionsOnDocument", "The PDF contains actions on the Document itself", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // Null names removes every document-level action, including those run on open.
                return removePDFActions(pdf, false, null)+" Document action(s) were removed";
            }
        };
        
        /**
         * The Feature indicating that page actions are present in the document.
         */ 
        public final static Feature ActionsOnPages = new Feature("ActionsOnPages", "The PDF contains actions that are run when a page is opened, displayed or closed", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // Null names removes every action on every page event.
                return removePageActions(pdf, null)+" Document action(s) were removed";
            }
        };
        
        /**
         * The Feature indicating that Actions are present on Form Widget Annotations.
         */ 
        public final static Feature ActionsOnWidgets = new Feature("ActionsOnWidgets", "The PDF contains actions on a Form Widget Annotation", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // Passing true for widgetsOnly leaves link annotation actions in place.
                return removeAnnotationActions(pdf, null, true)+" Widget action(s) were removed";
            }
        };
        
        /**
         * The Feature indicating that Actions are present on Form Fields.
         */ 
        public final static Feature ActionsOnFields = new Feature("ActionsOnFields", "The PDF contains actions on a Form Field", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // Null names removes every action on every form field event.
                return removeFieldActions(pdf, null)+" Field action(s) were removed";
            }
        };
        
        /**
         * The Feature indicating that bookmarks have actions run when they're activated
         */
        public final static Feature ActionsInBookmarks = new Feature("Actions in Bookmarks", "The PDF contains actions to be run when a bookmark is activated", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // The count covers the bookmark tree at every depth.
                return removeBookmarkActions(pdf.getBookmarks(), null)+" action(s) were removed";
            }
        };
        
        /**
         * The Feature indicating that the document specifies some JavaScript, which
         * is not allowed in PDF/X or PDF/A
         */
        public final static Feature JavaScript    = new Feature("JavaScript", "The PDF contains JavaScript. This isn't allowed under PDF/X or PDF/A", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // Document-level JavaScript is cleared first. The call then removes actions whose
                // simple type is FormJavaScript.
                pdf.setJavaScript(null);
                return removeAnnotationType("FormJavaScript", false, pdf, op);
            }
        };
        
        /**
         * The Feature indicating that the document has a Launch action
         */
        public final static Feature ActionLaunch  = new Feature("Launch Action", "The PDF contains a \"Launch\" action, typically used to run an external program", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return removeAnnotationType("Launch", false, pdf, op);
            }
       };
        
        /**
         * The Feature indicating that the document has a Sound action
         */
        public final static Feature ActionSound   = new Feature("Sound Action", "The PDF contains a Sound action to play an audio sample", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return removeAnnotationType("Sound", false, pdf, op);
            }
        };
        
        /**
         * The Feature indicating that the document has a Movie action
         */
        public final static Feature ActionMovie   = new Feature("Movie Action", "The PDF contains a Movie action, to play an embedded video clip", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return removeAnnotationType("Movie", false, pdf, op);
            }
        };
        
        /**
         * The Feature indicating that the document loads external data
         */
        public final static Feature ActionImportData = new Feature("ImportData Action", "The PDF contains an ImportData action, used to import external data from a file into the PDF form", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return removeAnnotationType("FormImportData", false, pdf, op);
            }
        };
        
        /**
         * The Feature indicating that the document resets a form
         */
        public final static Feature ActionResetForm = new Feature("ResetForm Action", "The PDF contains an action that resets the internal form", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return removeAnnotationType("FormReset", false, pdf, op);
            }

        };
        
        /**
         * The Feature indicating that the document specifies a non-standard Named Action
         */
        public final static Feature ActionNamedOther = new Feature("Other Named Action", "The PDF contains a named action that is not guaranteed to be supported by all viewers", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return removeAnnotationType("Named:Other", false, pdf, op);
            }
        };
        
        /**
         * The Feature indicating that the document specifies an unknown action type
         */
        public final static Feature ActionUnknown = new Feature("Unknown Action", "The PDF contains an unknown action", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return removeAnnotationType("Unknown", false, pdf, op);
            }
        };
        
        /**
         * The Feature indicating the PDF has a GoTo action that specifies an invalid page
         */
        public final static Feature ActionGoToBadPage = new Feature("Destination for action specifies invalid page",
                "The PDF contains a GoTo action that specifies an invalid page destination", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                return removeAnnotationType("GoToBadPage", false, pdf, op);
            }
        };
        
        /**
         * The Feature indicating that Annotations are present on a page
         */
        public final static Feature Annotations   = new Feature("Annotations", "The PDF contains Annotations on one or more page", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // Every annotation on every page is removed; x adds up the list sizes before each
                // list is cleared.
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    x += annot.size();;
                    annot.clear();
                }
                return x+" annotation(s) were removed";
            }
        };
        
        /**
         * The Feature indicating that annotations are inside the visible area of a page
         */
        public final static Feature AnnotationsInPage = new Feature("Annotations inside PageBox", "The PDF contains annotations inside the visible area of the page. This is not allowed in PDF/X", 0, false) {
            // Removes annotations that overlap the first page box found, trying Art, Trim, Bleed,
            // Crop and Media in that order. TrapNet and PrinterMark annotations are always kept.
            // Pages with none of these boxes are skipped and are not counted in the total.
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                int y = 0;
                for (int j=0;j<i;j++) {
                    PDFPage page = pdf.getPage(j);
                    float[] rc = page.getBox("Art");
                    if (rc == null) {
                        rc = page.getBox("Trim");
                    }
                    if (rc == null) {
                        rc = page.getBox("Bleed");
                    }
                    if (rc == null) {
                        rc = page.getBox("Crop");
                    }
                    if (rc == null) {
                        rc = page.getBox("Media");
                    }
                    if (rc != null) {
                        List annots = page.getAnnotations();
                        y += annots.size();
                        for (int k=0;k<annots.size();k++) {
                            PDFAnnotation annot = (PDFAnnotation)annots.get(k);
                            if (!annot.getType().equals("TrapNet") && !annot.getType().equals("PrinterMark")) {
                                float[] r = annot.getRectangle();
                                // The rectangle is normalised so that r[0] <= r[2] and r[1] <=
                                // r[3] before the overlap test.
                                if (r[0] > r[2]) {
                                    float a = r[0];
                                    r[0] = r[2];
                                    r[2] = a;
                                }
                                if (r[1] > r[3]) {
                                    float a = r[1];
                                    r[1] = r[3];
                                    r[3] = a;
                                }
                                // The comparisons are strict, so an annotation that only touches
                                // the box edge is kept. With a box of 0,0,612,792, a rectangle of
                                // 600,10,700,50 overlaps and is removed, while 612,0,700,50 is
                                // kept.
                                if (r[2] > rc[0] && r[0] < rc[2] && 
                                    r[3] > rc[1] && r[1] < rc[3]) {
                                    // k-- makes the loop look at index k again, which now holds
                                    // the annotation that followed the removed one.
                                    annots.remove(k--);
                                    x++;
                                }
                            }
                        }
                    }
                }
                return x+" of "+y+" annotation(s) were removed";
            }
        };
        
        /**
         * The Feature indicating the PDF contains a Movie annotation
         */
        public final static Feature AnnotationMovie = new Feature("Movie Annotation", "The PDF contains a Movie annotation", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    for (int k=0;k<annot.size();k++) {
                        if (((PDFAnnotation)annot.get(k)).getType().equals("Movie")) {
                            annot.remove(k--);
                            x++;
                        }
                    }
                }
                return x+" Movie annotation(s) were removed";
            }
        };
        
        /**
         * The Feature indicating the PDF contains a Sound annotation
         */
        public final static Feature AnnotationSound = new Feature("Sound Annotation", "The PDF contains an annotation that plays an Audio clip", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    for (int k=0;k<annot.size();k++) {
                        if (((PDFAnnotation)annot.get(k)).getType().equals("Sound")) {
                            annot.remove(k--);
                            x++;
                        }
                    }
                }
                return x+" Sound annotation(s) were removed";
            }
        };
        
        /**
         * The Feature indicating the PDF contains a note annotation
         */
        public final static Feature AnnotationNote = new Feature("Note Annotation", "The PDF contains a Note annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Link annotation
         */
        public final static Feature AnnotationLink = new Feature("Link Annotation", "The PDF contains a Link annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Text annotation
         */
        public final static Feature AnnotationText = new Feature("Text Annotation", "The PDF contains a Text annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Line annotation
         */
        public final static Feature AnnotationLine = new Feature("Line Annotation", "The PDF contains a Line annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Square annotation
         */
        public final static Feature AnnotationSquare = new Feature("Square Annotation", "The PDF contains a Square annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Circle annotation
         */
        public final static Feature AnnotationCircle = new Feature("Circle Annotation", "The PDF contains a Circle annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Polygon annotation
         */
        public final static Feature AnnotationPolygon = new Feature("Polygon Annotation", "The PDF contains a Polygon annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a PolyLine annotation
         */
        public final static Feature AnnotationPolyLine = new Feature("PolyLine Annotation", "The PDF contains a PolyLine annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Highlight annotation
         */
        public final static Feature AnnotationHighlight = new Feature("Highlight Annotation", "The PDF contains a Highlight annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains an Underline annotation
         */
        public final static Feature AnnotationUnderline = new Feature("Underline Annotation", "The PDF contains an Underline annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Squiggly annotation
         */
        public final static Feature AnnotationSquiggly = new Feature("Squiggly Annotation", "The PDF contains a Squiggly annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a StrikeOut annotation
         */
        public final static Feature AnnotationStrikeOut = new Feature("StrikeOut Annotation", "The PDF contains a StrikeOut annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Stamp annotation
         */
        public final static Feature AnnotationStamp = new Feature("Stamp Annotation", "The PDF contains a Stamp annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Caret annotation
         */
        public final static Feature AnnotationCaret = new Feature("Caret Annotation", "The PDF contains a Caret annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains an Ink annotation
         */
        public final static Feature AnnotationInk = new Feature("Ink Annotation", "The PDF contains an Ink annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Popup annotation
         */
        public final static Feature AnnotationPopup = new Feature("Popup Annotation", "The PDF contains a Popup annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a File Attachment annotation
         */
        public final static Feature AnnotationFile = new Feature("FileAttachment Annotation ", "The PDF contains a FileAttachment annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Widget annotation
         */
        public final static Feature AnnotationWidget = new Feature("Widget Annotation", "The PDF contains a Widget annotation", 0, false);
       
        /**
         * The Feature indicating the PDF contains a Screen annotation
         */
        public final static Feature AnnotationScreen = new Feature("Screen Annotation", "The PDF contains a Screen annotation", 0, false);
       
        /**
         * The Feature indicating the PDF contains a PrinterMark annotation
         */
        public final static Feature AnnotationPrinterMark = new Feature("PrinterMark Annotation", "The PDF contains a PrinterMark annotation", 0, false);
       
        /**
         * The Feature indicating the PDF contains a TrapNet annotation
         */
        public final static Feature AnnotationTrapNet = new Feature("TrapNet Annotation", "The PDF contains a TrapNet annotation", 0, false);
       
        /**
         * The Feature indicating the PDF contains a Watermark annotation.
         */
        public final static Feature AnnotationWatermark = new Feature("Watermark Annotation", "The PDF contains a Watermark annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a 3D annotation.
         */
        public final static Feature Annotation3D = new Feature("3D Annotation", "The PDF contains a 3D annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a Projection annotation.
         */
        public final static Feature AnnotationProjection = new Feature("Projection Annotation", "The PDF contains a Projection annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains a RichMedia annotation.
         */
        public final static Feature AnnotationRichMedia = new Feature("RichMedia Annotation", "The PDF contains a RichMedia annotation", 0, false);
        
        /**
         * The Feature indicating the PDF contains an annotation type not defined in the spec
         */
        public final static Feature AnnotationUnknown = new Feature("Unknown Annotation", "The PDF contains an annotation type that is not defined in the PDF specification", 0, false);

        /**
         * The Feature indicating the PDF contains a TrapNet Annotation which is invalid for PDF/X
         */
        public final static Feature BadTrapNetAnnotation = new Feature("TrapNet Annotation not OK for PDF/X", "The PDF contains a TrapNet annotation which is invalid for PDF/X", 0, false);
        
        /**
         * The Feature indicating the PDF contains annotations that are possibly translucent
         */
        public final static Feature AnnotationTransparency = new Feature("Annotation Transparency", "The PDF contains annotations that are possibly translucent", 4, false);

        /**
         * The Feature indicating the PDF contains a Transparency Group
         */
        public final static Feature TransparencyGroup	 = new Feature("Transparency Group", "The PDF contains a Transparency Group", 4, false);

        /**
         * The Feature indicating the PDF contains an Annotation with the PrintFlag not set. 
         */
        public final static Feature AnnotationPrintFlagNotSet = new Feature("Annotation Print flag not set", "The PDF contains an annotation that is displays on screen but will not print", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    for (int k=0;k<annot.size();k++) {
                        PDFAnnotation a = (PDFAnnotation)annot.get(k);
                        // Flag 3 is the flag this feature reports as PrintFlag. It is set on every
                        // annotation that lacks it.
                        if (!a.isFlagSet(3)) {
                            a.setFlagBit(3, true);
                            x++;
                        }
                    }
                }
                return x+" annotation(s) PrintFlag were set";
            }
        };

        /**
         * The Feature indicating the PDF contains an Annotation with the Hidden flag set
         */
        public final static Feature AnnotationHiddenFlagSet = new Feature("Annotation Hidden flag is set", "The PDF contains an annotaiton that appears in print but not on screen", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    for (int k=0;k<annot.size();k++) {
                        PDFAnnotation a = (PDFAnnotation)annot.get(k);
                        // Flag 2 is the flag this feature reports as HiddenFlag. It is turned off
                        // wherever it is set.
                        if (a.isFlagSet(2)) {
                            a.setFlagBit(2, false);
                            x++;
                        }
                    }
                }
                return x+" annotation(s) HiddenFlag were turned off";
            }
        };

        /**
         * The Feature indicating the PDF contains an Annotation with the Invisible flag set. 
         */
        public final static Feature AnnotationInvisibleFlagSet = new Feature("Annotation Invisible flag is set", "The PDF contains an Annotation that has been marked as invisible", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    for (int k=0;k<annot.size();k++) {
                        PDFAnnotation a = (PDFAnnotation)annot.get(k);
                        // Flag 1 is the flag this feature reports as InvisibleFlag. It is turned
                        // off wherever it is set.
                        if (a.isFlagSet(1)) {
                            a.setFlagBit(1, false);
                            x++;
                        }
                    }
                }
                return x+" annotation(s) InvisibleFlag were turned off";
            }
        };

        /**
         * The Feature indicating that the document contains Annotations with the NoView flag set. 
         */
        public final static Feature AnnotationNoViewFlagSet = new Feature("Annoation NoView flag set", "The PDF contains an annotation with the NoView flag set", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    for (int k=0;k<annot.size();k++) {
                        PDFAnnotation a = (PDFAnnotation)annot.get(k);
                        // Flag 6 is the flag this feature reports as NoViewFlag. It is turned off
                        // wherever it is set.
                        if (a.isFlagSet(6)) {
                            a.setFlagBit(6, false);
                            x++;
                        }
                    }
                }
                return x+" annotation(s) NoViewFlag were turned off";
            }
        };

        /**
         * The Feature indicating that the document contains Text Annotations with the NoZoom flag not set. 
         */
        public final static Feature AnnotationTextNoZoomFlagNotSet = new Feature("Text Annotation NoZoom flag not set", "The PDF contains a Text annotation that zooms to match the page size", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    for (int k=0;k<annot.size();k++) {
                        PDFAnnotation a = (PDFAnnotation)annot.get(k);
                        // Only AnnotationText instances are changed; flag 4 is the flag this
                        // feature reports as NoZoomFlag.
                        if (a instanceof AnnotationNote && !a.isFlagSet(4)) {
                            a.setFlagBit(4, true);
                            x++;
                        }
                    }
                }
                return x+" text annotation(s) NoZoomFlag were set";
            }
        };

        /**
         * The Feature indicating that the document contains Text Annotations with the NoRotate flag not set. 
         */
        public final static Feature AnnotationTextNoRotateFlagNotSet = new Feature("Text Annotation NoRotate flag not set", "The PDF contains a Text annotation that rotates to match the page", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    for (int k=0;k<annot.size();k++) {
                        PDFAnnotation a = (PDFAnnotation)annot.get(k);
                        // Only AnnotationText instances are changed; flag 5 is the flag this
                        // feature reports as NoRotateFlag.
                        if (a instanceof AnnotationNote && !a.isFlagSet(5)) {
                            a.setFlagBit(5, true);
                            x++;
                        }
                    }
                }
                return x+" text annotation(s) NoRotateFlag were set";
            }
        };

        /**
         * The Feature indicating  that one or more annotations have either no 
         * normal appearance (/N) entry, or more than one appearance stream
         */
        public final static Feature AnnotationWithUnpredictableAppearance = new Feature("Annotation appearance is unpredictable", "The PDF contains an annotation with multiple appearance streams, or that is missing the required 'N' stream", 0, false) {
            // An annotation with more than one appearance entry is cut down to its N entry and
            // counted.
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    for (int k=0;k<annot.size();k++) {
                        PDFDictionary ap = ((PDFAnnotation)annot.get(k)).getDictionary("AP");
                        if (ap != null) {
                            Object[] keys = ap.keys().toArray();
                            if (keys.length > 1) {
                                x++;
                                for (int l=0;l<keys.length;l++) {
                                    String key = (String)keys[l];
                                    if (!key.equals("N")) 
                                        ap.remove(key);
                                }
                            }
                            // If an AP dictionary ends with other than one entry, for example
                            // because it had no N entry and everything was removed, the whole
                            // removal fails through the inherited removeFromDocument. The feature
                            // then stays set, and appearances already trimmed on earlier
                            // annotations stay trimmed.
                            if (ap.size()!=1) {
                                return super.removeFromDocument(pdf, op);
                            }
                        }
                    }
                }
                return x+" annotation(s) had appearance streams removed";
            }
        };

        /**
         * The Feature indicating the PDF contains a Link annotation that is not rectangular
         */
        public final static Feature FreeFormLink = new Feature("Non-rectangular Link annotations","The PDF contains a Link annotation that is not rectangular", 0, false);
        
        /**
         * The PDF contains embedded files, or File Attachment annotations containing embedded files.
         */
        public final static Feature EmbeddedFiles = new Feature("Embedded Files", "The PDF contains an embedded file, embedded either directly in the PDF or as an Annotation", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // The Names entry is checked before its EmbeddedFiles entry is removed. File
                // attachment annotations are then removed from every page, and the message is the
                // same whatever was removed.
                if (pdf.getDictionary("Root").containsKey("Names")) {
                    pdf.getDictionary("Root").getDictionary("Names").remove("EmbeddedFiles");
                }
                int i = pdf.getNumberOfPages();
                for (int j=0;j<i;j++) {
                    List annot = pdf.getPage(j).getAnnotations();
                    for (int k=0;k<annot.size();k++) {
                        if (annot.get(k) instanceof AnnotationFile)
                            annot.remove(k--);
                    }
                }
                return "All Embedded files were removed";
            }
        };

        /**
         * The Feature indicating the document is missing both the ArtBox and TrimBox
         */ 
        public final static Feature MissingTrimAndArtBox = new Feature("TrimBox/ArtBox is missing", "The PDF is missing both the Art and Trim boxes. This is not allowed in PDF/X", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    PDFPage page = pdf.getPage(j);
                    // Only pages lacking both Trim and Art get a TrimBox, copied from the Crop
                    // box, or from the Media box when there is no Crop box.
                    if (page.getBox("Trim")==null && page.getBox("Art")==null) {
                        float[] rc = page.getBox("Crop");
                        if (rc == null)
                            rc = page.getBox("Media");
                        page.setBox("Trim", rc[0], rc[1], rc[2], rc[3]);
                        x++;
                    }
                }
                return "TrimBox was created to match Crop or Media Box on "+x+" page(s)";
            }
        };
        
        /**
         * The Feature indicating the document has an ArtBox and TrimBox set. This
         * is not allowed in PDF/X.
         */ 
        public final static Feature BothTrimAndArtBox = new Feature("Both ArtBox/TrimBox specified", "The PDF has both the Art and Trim boxes specified. This is not allowed under PDF/X", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int i = pdf.getNumberOfPages();
                int x = 0;
                for (int j=0;j<i;j++) {
                    PDFPage page = pdf.getPage(j);
                    // Pages that have both boxes keep Trim; Art is reset by calling setBox with
                    // zero coordinates.
                    if (page.getBox("Art")!=null && page.getBox("Trim")!=null) {
                        page.setBox("Art", 0,0,0,0);
                        x++;
                    }
                }
                return "ArtBox was removed on "+x+" page(s)";
            }
        };
        
        /**
         * The Feature indicating that the document contains Optional Content
         */
        public final static Feature OptionalContent = new Feature("Optional Content", "The PDF has Optional content, which is not allowed under PDF/X or PDF/A", 5, false) {
        };

        /**
         * The Feature indicating a page where the page box nesting order is invalid
         */
        public final static Feature BadBoxNesting = new Feature("PageBoxes not nested properly", "The PDF contains a page where the box nesting order is invalid", 0, false);
        
        /**
         * The Feature indicating that there is at least one Flate Compressed Object in the document
         */
        public final static Feature FilterFlate = new Feature("Flate Compression used", "The PDF contains data compressed with the Flate compression algorithm", 0, false);
        
        /**
         * The Feature indicating that there is at least one CCITT Compressed Object in the document
         */
        public final static Feature FilterCCITT = new Feature("CCITT Compression used", "The PDF contains data (always 1-bit image data) compressed with the CCITT compression algorithm", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) throws UnsupportedOperationException {
                int x = 0;
                Iterator i = pdf.getXref().entryIterator();
                while (i.hasNext()) {
                    PDFObject obj = ((XRefTable.XRefEntry)i.next()).getObject();
                    if (obj instanceof PDFStream) {
                        int filters = PDFStream.filterCodes(((PDFStream)obj).getDict().get("Filter"));
                        // each filter in the chain is a 4-bit code
                        while (filters > 0) {
                            // Code 2 is the code this feature recompresses with Flate. x counts
                            // every matching entry, so a chain that holds the code twice counts
                            // twice.
                            if ((filters & 0xf) == 2) {
                                ((PDFStream)obj).recompress(new PDFName("FlateDecode"));
                                x++;
                            }
                            filters >>= 4;
                        }
                    }
                }
                return x+" CCITT streams were recompressed with Flate";
            }
        };
        
        /**
         * The Feature indicating that there is at least one ASCII85 Encoded Object in the document
         */
        public final static Feature FilterASCII85 = new Feature("ASCII85 Filter used", "The PDF contains ASCII85 encoded data", 0, false);
        
        /**
         * The Feature indicating that there is at least one ASCIIHex Encoded Object in the document
         */
        public final static Feature FilterASCIIHex = new Feature("ASCIIHEX Filter used", "The PDF contains ASCIIHex encoded data", 0, false);
        
        /**
         * The Feature indicating that there is at least one RunLength Encoded Object in the document
         */
        public final static Feature FilterRLE = new Feature("RunLength Compression used", "The PDF contains Run-Length compressed data", 0, false);
        
        /**
         * The Feature indicating that there is at least one LZW Compressed Object in the document
         */
        public final static Feature FilterLZW = new Feature("LZW Compression used", "The PDF contains LZW compressed data. This is not supported by some workflows and should be replaced by Flate where possible", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) throws UnsupportedOperationException {
                int x = 0;
                Iterator i = pdf.getXref().entryIterator();
                while (i.hasNext()) {
                    PDFObject obj = ((XRefTable.XRefEntry)i.next()).getObject();
                    if (obj instanceof PDFStream) {
                        int filters = PDFStream.filterCodes(((PDFStream)obj).getDict().get("Filter"));
                        while (filters > 0) {
                            // Code 6 is the code this feature recompresses with Flate. x counts
                            // every matching entry in the chain.
                            if ((filters & 0xf) == 6) {
                                ((PDFStream)obj).recompress(new PDFName("FlateDecode"));
                                x++;
                            }
                            filters >>= 4;
                        }
                    }
                }
                return x+" LZW streams were recompressed with Flate";
            }
        };
        
        /**
         * The Feature indicating that there is at least one Flate Compressed Object in any InlineImage data in the document
         */
        public final static Feature FilterInlineFlate = new Feature("Flate Compression used in inline image", "The PDF contains inline image data compressed with the Flate compression algorithm", 0, false);
        
        /**
         * The Feature indicating that there is at least one CCITT Compressed Object in any InlineImage data in the document
         */
        public final static Feature FilterInlineCCITT = new Feature("CCITT Compression used in inline image", "The PDF contains 1-bit inline image data compressed with the CCITT compression algorithm", 0, false);
        
        /**
         * The Feature indicating that there is at least one ASCII85 Encoded Object in any InlineImage data in the document
         */
        public final static Feature FilterInlineASCII85 = new Feature("ASCII85 encoding used in inline image", "The PDF contains inline image data encoded with the ASCII85 algorithm", 0, false);
        
        /**
         * The Feature indicating that there is at least one ASCIIHex Encoded Object in any InlineImage data in the document
         */
        public final static Feature FilterInlineASCIIHex = new Feature("ASCIIHex encoding used in inline image", "The PDF contains inline image data encoded with ASCIIHex algorithm", 0, false);
        
        /**
         * The Feature indicating that there is at least one RunLength Encoded Object in any InlineImage data in the document
         */
        public final static Feature FilterInlineRLE = new Feature("Run-Length Encoding used in inline image", "The PDF contains run-length encoded inline image data", 0, false);
        
        /**
         * The Feature indicating that there is at least one LZW Compressed Object in any InlineImage data in the document
         */
        public final static Feature FilterInlineLZW = new Feature("LZW Compression used in inline image", "The PDF contains LZW compressed inline image data.", 0, false);
        
        /**
         * The Feature indicating that there is at least one DCT (JPEG) Compressed Object in any InlineImage data in the document
         */
        public final static Feature FilterInlineDCT = new Feature("JPEG Compression used in inline image", "The PDF contains JPEG (DCT) compressed inline image data.", 0, false);

        /**
         * The Feature indicating that a stream has an external File Reference. This isn't allowed for PDF/A
         */
        public final static Feature FFilter = new Feature("External File Reference", "The PDF contains streams with an external File Reference, not allowed by PDF/A", 0, false);

        /**
         * The Feature indicating that there is at least one DCT (JPEG) Compressed Object in the document
         */
        public final static Feature FilterDCT = new Feature("JPEG Compression used", "The PDF contains images compressed with the DCT (JPEG) compression", 0, false);

        /**
         * The Feature indicating that there is at least one JPEG2000 (JPX) Compressed Object in the document
         */
        public final static Feature FilterJPX = new Feature("JPX Compression", "The PDF contains images compressed with JPEG-2000 compression", 5, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) throws UnsupportedOperationException {
                int x = 0;
                Iterator i = pdf.getXref().entryIterator();
                while (i.hasNext()) {
                    PDFObject obj = ((XRefTable.XRefEntry)i.next()).getObject();
                    if (obj instanceof PDFStream) {
                        int filters = PDFStream.filterCodes(((PDFStream)obj).getDict().get("Filter"));
                        while (filters > 0) {
                            // Code 9 is the code this feature recompresses with Flate. x counts
                            // every matching entry in the chain.
                            if ((filters & 0xf) == 9) {
                                ((PDFStream)obj).recompress(new PDFName("FlateDecode"));
                                x++;
                            }
                            filters >>= 4;
                        }
                    }
                }
                return x+" JPX streams were recompressed with Flate";
            }
        };

        /**
         * The Feature indicating that there is at least one JBIG2 Compressed Object in the document
         */
        public final static Feature FilterJBIG2 = new Feature("JBIG2 Compression used", "The PDF contains 1-bit images compressed with JBIG2 compression", 4, false) {
            // returns the registered stream count in the upper 16 bits and the queued stream count in the lower 16 bits
            private int countCCITTStreams(PDFObject object, Set set, boolean allObjects, Jbig2Compressor jbig2) throws IOException {
                // Visited objects are recorded in set, so XObjects that are shared or reference
                // each other in a cycle are scanned only once.
                int ok = 0, bad = 0;
                if (!set.contains(object)) {
                    set.add(object);
                    if (object instanceof PDFStream)
                        object = ((PDFStream)object).getDict();                
                    PDFDictionary resources = ((PDFDictionary)object).getDictionary("Resources");
                    PDFDictionary xobjects = resources == null ? null : resources.getDictionary("XObject");
                    if (xobjects != null) {
                        for (Iterator i = xobjects.childIterator();i.hasNext();) {
                            PDFObject obj = (PDFObject)i.next();
                            if (obj instanceof PDFStream) {
                                // A stream is queued only when its entire filter code equals 2: a
                                // single filter, the code that FilterCCITT treats as CCITT. Any
                                // other stream, including one with a filter chain, is searched for
                                // nested XObjects instead.
                                if (PDFStream.filterCodes(((PDFStream)obj).getDict().get("Filter")) == 2) {
                                    // A stream is free when it has no owning PDF or its PDF's
                                    // object table lookup finds nothing. Free streams are always
                                    // queued; registered streams are queued only when allObjects
                                    // is true.
                                    boolean free = (obj.getDocument() == null || obj.getDocument().getXref().findEntry(obj) == null);
                                    if (free || allObjects) {
                                        if (!free)
                                            ok++;
                                        bad++;
                                        jbig2.addStream((PDFStream)obj);
                                    }
                                } else {
                                    int res = countCCITTStreams(obj, set, allObjects, jbig2);
                                    bad += res & 0xffff;
                                    ok += (res >> 16) & 0xffff;
                                }
                            }
                        }
                    }
                }
                // Packs the registered count into the high 16 bits and the queued count into the
                // low 16 bits. Each count must stay below 65536 or it spills into the other half.
                // For example, 3 registered and 2 free streams give ok=3 and bad=5, so the method
                // returns 196613.
                return (ok<<16) + bad;
            }
            String addToDocument(PDF pdf, OutputProfile op) throws UnsupportedOperationException {
                if (Jbig2Compressor.isEncoderAvailable()) {
                    // Registered streams are recompressed only when the profile requires
                    // RegularCompression.
                    boolean allObjects = op.isRequired(Feature.RegularCompression);
                    try {
                        Jbig2Compressor jbig2 = new Jbig2Compressor();
                        int ok = 0, bad = 0;
                        List pages = pdf.getPages();
                        Set set = new HashSet();
                        for (int i=0;i<pages.size();i++) {
                            int res = countCCITTStreams(pdf.getPage(i), set, allObjects, jbig2);
                            bad += res & 0xffff;
                            ok += (res >> 16) & 0xffff;
                        }
                        // finish is called only after every page has been scanned, and it is
                        // inside the try, so its exceptions are caught as well.
                        jbig2.finish();
                        // Only registered streams are reported. If only free streams were queued,
                        // the method returns null and nothing is logged.
                        if (ok == 0) {
                            return null;
                        } else {
                            return ok+" CCITT streams were recompressed with JBIG2";
                        }
                    } catch(Exception e) {
                        // A failure becomes the returned message, which addFeature logs as a
                        // document change before marking the feature set.
                        return "Failed: "+e.getMessage();
                    }
                }
                return null;
            }
            String removeFromDocument(PDF pdf, OutputProfile op) throws UnsupportedOperationException {
                int x = 0;
                Iterator i = pdf.getXref().entryIterator();
                while (i.hasNext()) {
                    PDFObject obj = ((XRefTable.XRefEntry)i.next()).getObject();
                    if (obj instanceof PDFStream) {
                        int filters = PDFStream.filterCodes(((PDFStream)obj).getDict().get("Filter"));
                        while (filters > 0) {
                            // Code 10 is the code this feature replaces with CCITTFaxDecode. x
                            // counts every matching entry in the chain.
                            if ((filters & 0xf) == 10) {
                                ((PDFStream)obj).recompress(new PDFName("CCITTFaxDecode"));
                                x++;
                            }
                            filters >>= 4;
                        }
                    }
                }
                return x+" JBIG2 streams were recompressed with CCITT";
            }
        };

        /**
         * The Feature indicating that there is at least one stream with no compression whose size is greater than 400 bytes
         */
        public final static Feature FilterNoneOnLargeStream = new Feature("Uncompressed Stream > 400 bytes", "The PDF contains large amounts of uncompressed data, and could benefit from recompression", 0, false);
        
        /**
         * The Feature indicating that there is at least one 1-bit-per-sample image.
         */
        public final static Feature ImageDepth1 = new Feature("1-bit Images", "The PDF contains 1-bit images", 0, false);

        /**
         * The Feature indicating that there is at least one 2-bit-per-sample image
         */
        public final static Feature ImageDepth2 = new Feature("2-bit Images", "The PDF ciobntains 2-bit images", 0, false);

        /**
         * The Feature indicating that there is at least one 4-bit-per-sample image
         */
        public final static Feature ImageDepth4 = new Feature("4-bit Images", "The PDF contains 4-bit images", 0, false);

        /**
         * The Feature indicating that there is at least one 8-bit-per-sample image
         */
        public final static Feature ImageDepth8 = new Feature("8-bit Images", "The PDF contains 8-bit images", 0, false);

        /**
         * The Feature indicating that there is at least one 16-bit-per-sample image
         */
        public final static Feature ImageDepth16 = new Feature("16-Bit Images", "The PDF contains 16-bit images", 5, false);

        /**
         * The Feature indicating that there is at least one image that makes use of alpha transparency
         */
        public final static Feature ImageTransparency = new Feature("Image Transparency", "The PDF contains images that make use of alpha transparency", 4, false);

        /**
         * The Feature indicating that the PDF makes use of complex blend mode functions.
         */
        public final static Feature ComplexBlendMode = new Feature("Complex Blend Mode", "The PDF contains images that make use of complex blend mode functions", 4, false);

        /**
         * The Feature indicating that there is at least one CMYK Image using DCT (JPEG) compression.
         */
        public final static Feature CMYKJPEG = new Feature("CMYK JPEG", "The PDF contains a DCT (JPEG) encoded image in the CMYK colorspace. This can cause problems with some older versions of Java", 0, false);

        /**
         * The Feature indicating that there is at least one image that covers an entire page.
         */
        public final static Feature FullPageImage = new Feature("FullPageImage", "The PDF contains an image that covers an entire page", 0, false);

        /**
         * The Feature indicating the document is encrypted in some way.
         */
        public final static Feature Encryption = new Feature("Encryption", "The PDF is encrypted", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // Removing the encryption handler is the whole change; the message is always
                // logged.
                pdf.setEncryptionHandler(null);
                return "Encryption disabled";
            }
        };
        
        /**
         * The Feature indicating the document is encrypted in the Acrobat 5 (RC4 128-bit) fashion.
         */
        public final static Feature Acrobat5Encryption = new Feature("128-Bit Encryption", "The PDF is encrypted using 128-bit RC4 encryption and requires Acrobat 5.0 or later to open", 4, true);

        /**
         * The Feature indicating the document is encrypted in the Acrobat 6 (RC4 128-bit) fashion.
         */
        public final static Feature Acrobat6Encryption = new Feature("Acrobat 6.0 Encryption", "The PDF is encrypted using 128-bit RC4 encryption and requires Acrobat 6.0 or later to open", 5, true);

        /**
         * The Feature indicating the document is encrypted using AES encryption
         */
        public final static Feature AESEncryption = new Feature("AES Encryption", "The PDF is encrypted using AES encryption and requires Acrobat 7.0 or later to open", 6, true);

        /**
         * The Feature indicating the document is encrypted using 256-bit AES encryption
         */
        public final static Feature AES256Encryption = new Feature("AES-256 Encryption", "The PDF is encrypted using AES encryption with a keylength of 256 bits, and requires Acrobat 9.0 or later to open", 7, true);

        /**
         * The Feature indicating the document is encrypted using Public Key encryption
         */
        public final static Feature PublicKeyEncryption = new Feature("Public Key Encryption", "The PDF is encrypted using Public Key encryption and can only be opened by recipients with the matching private key", 4, true);

        /**
         * The Feature indicating the document is encrypted, but the library cannot determine the encryption method
         */
        public final static Feature NonStandardEncryption = new Feature("Non-standard Encryption", "The PDF is encrypted using an Encryption handler not recognised by the PDF library", 0, true);
        
        /**
         * The Feature indicating that there is at least one color value set in an ICC profile
         */
        public final static Feature ColorSpaceICC = new Feature("ICC ColorSpace", "The PDF contains path operations or images using an embedded ICC colorspace", 0, false);
        
        /**
         * The Feature indicating that there is at least one color value set in an ICC profile of version 4
         */
        public final static Feature ICCProfileVersion4 = new Feature("ICC Profile version 4", "The PDF contains path operations or images using an embedded ICC version 4 colorspace", 0, false);

        /**
         * The Feature indicating that there is at least one color value set in an ICC profile of version 3
         */
        public final static Feature ICCProfileVersion3 = new Feature("ICC Profile version 3", "The PDF contains path operations or images using an embedded ICC version 3 colorspace", 0, false);

        /**
         * The Feature indicating that there is at least one color value set in an ICC profile of version 2
         */
        public final static Feature ICCProfileVersion2 = new Feature("ICC Profile version 2", "The PDF contains path operations or images using an embedded ICC version 2 colorspace", 0, false);

        /**
         * The Feature indicating that there is at least one color value set in an ICC profile of version 1
         */
        public final static Feature ICCProfileVersion1 = new Feature("ICC Profile version 1", "The PDF contains path operations or images using an embedded ICC version 1 colorspace", 0, false);

        /**
         * The feature indicating that the OutputIntent profile is not an Output profile
         */
        public final static Feature ICCProfileNotOutput = new Feature("OutputIntent ICC Profile not of class Output", "The PDF OutputIntent contains an ICC profile which is not an Output profile (class=prtr)", 0, true);

        /**
         * The feature indicating that an ICC profile descriptor has the wrong number of color components
         */
        public final static Feature ICCProfileBadColorComponentCount = new Feature("Wrong number of components in ICC color profile", "The number of color components in the ICC color profile descriptor does not match the number of components in the ICC profile data", 0, false);

        /**
         * The Feature indicating that there is at least one color value set in the DeviceGray colorspace, which is considered device-dependent
         */
        public final static Feature ColorSpaceDeviceGray = new Feature("DeviceGray ColorSpace", "The PDF contains path operations or images in the device-dependent Gray colorspace", 0, false) {
            void onSet(OutputProfile op) {
                checkColorMatchesOutputIntent(op, 1, this);
            }
        };

        /**
         * The Feature indicating that there is at least one color value set in the DeviceRGB colorspace, which is considered device-dependent
         */
        public final static Feature ColorSpaceDeviceRGB = new Feature("DeviceRGB ColorSpace", "The PDF contains path operations or images in the device-dependent RGB colorspace", 0, false) {
            void onSet(OutputProfile op) {
                checkColorMatchesOutputIntent(op, 3, this);
            }
        };

        /**
         * The Feature indicating that there is at least one color value set in the DeviceCMYK colorspace, which is considered device-dependent
         */
        public final static Feature ColorSpaceDeviceCMYK = new Feature("DeviceCMYK ColorSpace", "The PDF contains path operations or images in the device-dependent CMYK colorspace", 0, false) {
            void onSet(OutputProfile op) {
                checkColorMatchesOutputIntent(op, 4, this);
            }
        };

        /**
         * The Feature indicating that there is at least one color value set in the calibrated Grayscale colorspace
         */
        public final static Feature ColorSpaceCalGray = new Feature("Calibrated Gray ColorSpace", "The PDF contains path operations or images in a calibrated grayscale colorspace", 0, false);

        /**
         * The Feature indicating that there is at least one color value set in the calibrated RGB colorspace
         */
        public final static Feature ColorSpaceCalRGB = new Feature("Calibrated RGB ColorSpace", "The PDF contains path operations or images in a calibrated RGB colorspace", 0, false);

        /**
         * The Feature indicating that there is at least one color value set in the DeviceN colorspace.
         */
        public final static Feature ColorSpaceDeviceN = new Feature("Device-N ColorSpace", "The PDF contains path operations or images in a Device-N colorspace", 0, false);

        /**
         * The Feature indicating that there is at least one color value set in the Separation colorspace.
         */
        public final static Feature ColorSpaceSeparation = new Feature("Separation ColorSpace", "The PDF contains path operations or images in a \"separation\" or \"spot\" colorspace", 0, false);

        /**
         * The Feature indicating that there is at least one color value set in an Indexed colorspace
         */
        public final static Feature ColorSpaceIndexed = new Feature("Indexed ColorSpace", "The PDF contains path operations or images that use an index into another colorspace", 0, false);

        /**
         * The Feature indicating that there is at least one color value set in the L*a*b* colorspace
         */
        public final static Feature ColorSpaceLab = new Feature("L*a*b* ColorSpace", "The PDF contains path operations or images that use a L*a*b colorspace", 0, false);

        /**
         * The Feature indicating that there is at least one color value set in a pattern colorspace
         */
        public final static Feature ColorSpacePattern = new Feature("Patterns", "The PDF contains path operations that use a pattern", 0, false);

        /**
         * The Feature indicating that there is at least one Separation colorspace using DeviceGray as an alternate space 
         */
        public final static Feature AltColorSpaceDeviceGray = new Feature("DeviceGray Alternate Colorspace", "The PDF contains a separation colorspace that uses device-dependent gray as an alternate space", 0, false){
            void onSet(OutputProfile op) {
                checkColorMatchesOutputIntent(op, 1, this);
            }
        };

        /**
         * The Feature indicating that there is at least one Separation colorspace using DeviceRGB as an alternate space 
         */
        public final static Feature AltColorSpaceDeviceRGB = new Feature("DeviceRGB Alternate Colorspace", "The PDF contains a separation colorspace that uses device-dependent RGB as an alternate space", 0, false){
            void onSet(OutputProfile op) {
                checkColorMatchesOutputIntent(op, 3, this);
            }
        };

        /**
         * The Feature indicating that there is at least one Separation colorspace using DeviceCMYK as an alternate space 
         */
        public final static Feature AltColorSpaceDeviceCMYK = new Feature("DeviceCMYK Alternate Colorspace", "The PDF contains a separation colorspace that uses device-dependent CMYK as an alternate space", 0, false){
            void onSet(OutputProfile op) {
                checkColorMatchesOutputIntent(op, 4, this);
            }
        };

        /**
         * The Feature indicating that there is at least one Separation colorspace using calibrated RGB as an alternate space 
         */
        public final static Feature AltColorSpaceCalRGB = new Feature("Calbrated RGB Alternate Colorspace", "The PDF contains a separation colorspace that uses a calibrated RGB colorspace as an alternate", 0, false);

        /**
         * The Feature indicating that there is at least one Separation colorspace using calibrated grayscale as an alternate space 
         */
        public final static Feature AltColorSpaceCalGray = new Feature("Calbrated Grayscale Alternate Colorspace", "The PDF contains a separation colorspace that uses a calibrated grayscale colorspace as an alternate", 0, false);

        /**
         * The Feature indicating that there is at least one Separation colorspace using L*a*b* as an alternate space 
         */
        public final static Feature AltColorSpaceLab = new Feature("L*a*b* Alternate Colorspace", "The PDF contains a separation colorspace that uses a L*a*b colorspace as an alternate", 0, false);

        /**
         * The Feature indicating that there is at least one Separation colorspace using ICC profiles as an alternate space 
         */
        public final static Feature AltColorSpaceICC = new Feature("ICC Alternate Colorspace", "The PDF contains a separation colorspace that uses an ICC profile based colorspace as an alternate", 0, false);

        /**
         * The Feature indicating that there is at least one Separation colorspace called "Red", "Green" or "Blue"
         */
        public final static Feature RedGreenBlueSeparation = new Feature("Red/Green/Blue Separation Color", "The PDF contains a separation colorspace where the ink is called either \"Red\", \"Green\" or \"Blue\"", 0, false);

        /**
         * The Feature indicating that there is at least one Separation colorspace called "Cyan"
         */
        public final static Feature CyanSeparation = new Feature("Cyan Separation Color", "The PDF contains a separation colorspace where the ink is called \"Cyan\"", 0, false);

        /**
         * The Feature indicating that there is at least one Separation colorspace called "Magenta"
         */
        public final static Feature MagentaSeparation = new Feature("Magenta Separation Color", "The PDF contains a separation colorspace where the ink is called \"Magenta\"", 0, false);

        /**
         * The Feature indicating that there is at least one Separation colorspace called "Yellow"
         */
        public final static Feature YellowSeparation = new Feature("Yellow Separation Color", "The PDF contains a separation colorspace where the ink is called \"Yellow\"", 0, false);

        /**
         * The Feature indicating that there is at least one Separation colorspace called "Black"
         */
        public final static Feature BlackSeparation = new Feature("Black Separation Color", "The PDF contains a separation colorpsace where the ink is called \"Black\"", 0, false);
        
        final static Feature AnnotationTransparentColor = new Feature("Annotation contains a color defined in the transparent color space", 0, false);

        /**
         * The Feature indicating that there is at least one Annotation with a C color in the DeviceGray ColorSpace
         */
        final static Feature AnnotationDeviceGrayColor = new Feature("Annotation contains C color in the DeviceGray ColorSpace", 0, false) {
            void onSet(OutputProfile op) {
                checkColorMatchesOutputIntent(op, 1, this);
            }
        };

        /**
         * The Feature indicating that there is at least one Annotation with a C or IC color in the DeviceRGB ColorSpace
         */
        final static Feature AnnotationDeviceRGBColor = new Feature("Annotation contains C or IC color in the DeviceRGB ColorSpace", 0, false) {
            void onSet(OutputProfile op) {
                checkColorMatchesOutputIntent(op, 3, this);
            }
        };

        /**
         * The Feature indicating that there is at least one Annotation with a C color in the DeviceCMYK ColorSpace
         */
        final static Feature AnnotationDeviceCMYKColor = new Feature("Annotation contains C color in the DeviceCMYK ColorSpace", 0, false) {
            void onSet(OutputProfile op) {
                checkColorMatchesOutputIntent(op, 4, this);
            }
        };

        /**
         * The Feature indicating that there is at least one Color in the DeviceGray ColorSpace, but the document's Output Intent is RGB
         */
        public final static Feature DeviceGrayWithRGBIntent = new Feature("Device Gray color used with RGB Output Intent", "The PDF contains a Device Gray Color but an RGB Output Intent", 0, false);

        /**
         * The Feature indicating that there is at least one Color in the DeviceGray ColorSpace, but the document's Output Intent is CMYK
         */
        public final static Feature DeviceGrayWithCMYKIntent = new Feature("Device Gray color used with CMYK Output Intent", "The PDF contains a Device Gray Color but a CMYK Output Intent", 0, false);

        /**
         * The Feature indicating that there is at least one Color in the DeviceRGB ColorSpace, but the document's Output Intent is Grayscale
         */
        public final static Feature DeviceRGBWithGrayIntent = new Feature("Device RGB color used with Grayscale Output Intent", "The PDF contains a Device RGB Color and a Grayscale Output Intent", 0, false);

        /**
         * The Feature indicating that there is at least one Color in the DeviceRGB ColorSpace, but the document's Output Intent is CMYK
         */
        public final static Feature DeviceRGBWithCMYKIntent = new Feature("Device RGB color used with CMYK Output Intent", "The PDF contains a Device RGB Color and a CMYK Output Intent", 0, false);

        /**
         * The Feature indicating that there is at least one Color in the DeviceCMYK ColorSpace, but the document's Output Intent is Grayscale
         */
        public final static Feature DeviceCMYKWithGrayIntent = new Feature("Device CMYK color used with Grayscale Output Intent", "The PDF contains a Device CMYK Color and a Grayscale Output Intent", 0, false);

        /**
         * The Feature indicating that there is at least one Color in the DeviceCMYK ColorSpace, but the document's Output Intent is RGB
         */
        public final static Feature DeviceCMYKWithRGBIntent = new Feature("Device CMYK color used with RGB Output Intent", "The PDF contains a Device CMYK Color and an RGB Output Intent", 0, false);

        /**
         * The Feature indicating that there is at least one Annotation whose device color does not match the 
         * Output Intent
         */
        public final static Feature AnnotationColorMismatchesIntent = new Feature("Annotation Color doesn't match Output Intent", "The PDF contains an Annotation that specifies a device color which doesn't match the OutputIntent", 0, false);
        
        /**
         * The Feature indicating that at least one device-dependent color is used in the document (DeviceRGB, DeviceCMYK or DeviceGray)
         */
        final static Feature DeviceDependentColor = new Feature("Device-dependent Color", "The PDF contains device-dependent Color", 0, false);

        /**
         * The Feature indicating that there is at least one Font object set to one of the standard 14 fonts
         */
        public final static Feature FontStandard14 = new Feature("Standard Font", "The PDF contains one of the standard 14 fonts", 0, false);

        /**
         * The Feature indicating that there is at least one embedded compact Type 1 font object
         */
        public final static Feature FontCompactEmbedded = new Feature("Embedded Compact Font", "The PDF contains an embedded Compact Type 1 Font", 0, false);

        /**
         * The Feature indicating that there is at least one embedded old-style Type 1 font object
         */
        public final static Feature FontType1Embedded = new Feature("Embedded Type 1 Font", "The PDF contains an embedded old-style Type 1 Font", 0, false);

        /**
         * The Feature indicating that there is at least one embedded TrueType font object
         */
        public final static Feature FontTrueTypeEmbedded = new Feature("Embedded TrueType Font", "The PDF contains an embedded TrueType font", 0, false);

        /**
         * The Feature indicating that there is at least one embedded OpenType font object
         */
        public final static Feature FontOpenTypeEmbedded = new Feature("Embededd OpenType Font", "The PDF contains an embedded OpenType font", 0, false);

        /**
         * The Feature indicating that there is at least one Type 3 font object
         */
        public final static Feature FontType3 = new Feature("Type 3 Font", "The PDF contains a Type 3 font", 0, false);

        /**
         * The Feature indicating that there is at least one MultipleMaster font object
         */
        public final static Feature FontMultipleMaster = new Feature("Multiple Master Font", "The PDF contains a Multiple Master font", 0, false);

        /**
         * The Feature indicating that there is at least one unembedded Type 1 Font object
         */
        public final static Feature FontType1Unembedded = new Feature("Unembedded Type 1 Font", "The PDF contains an unembedded Type 1 font. Rendering problems may occur if the same font is not available on the viewing platform", 0, false);

        /**
         * The Feature indicating that there is at least one unembedded TrueType font object
         */
        public final static Feature FontTrueTypeUnembedded = new Feature("Unembedded TrueType Font", "The PDF contains an unembedded TrueType font. Rendering problems may occur if the same font is not available on the viewing platform", 0, false);

        /**
         * The Feature indicating that there is at least one Type 1 font object without a ToUnicode table
         */
        final static Feature Type1FontWithoutToUnicode = new Feature("Type 1 Font without ToUnicode", "The PDF contains a Type 1 font without any mapping to Unicode. Text extraction may not be possible", 0, false);

        /**
         * The Feature indicating that there is at least one CID font object
         */
        public final static Feature FontType0 = new Feature("CID Font", "The PDF contains a CID (Type 0) font", 0, false);

        /**
         * The Feature indicating that there is at least one embedded Type 1 CID font object
         */
        public final static Feature CIDFontType1Embedded = new Feature("Embedded Type 1 CID Font", "The PDF contains an embedded Type 1 CID font", 0, false);
        
        /**
         * The Feature indicating that there is at least one CID font object with a CMap that is not
         * compatible with the font.
         */
        public final static Feature CIDSystemInfoAndCMapNotCompatible = new Feature("CIDFont without compatible CMap", "The PDF contains an embedded CID Font which has a CMap that doesn't match that contained in the PDF", 0, false);
        
        /**
         * The Feature indicating that there is at least one CID font object which does not embed its CMap.
         */
        public final static Feature UnembeddedCMap = new Feature("CIDFont with an unembedded CMap", "The PDF contains an CID Font with an unembedded CMap", 0, false);
        
        /**
         * The Feature indicating that there is at least one unembedded Type 1 CID font object
         */
        public final static Feature CIDFontType1Unembedded = new Feature("Unembedded Type 1 CID Font", "The PDF contains an unembedded Type 1 CID font. Rendering problems may occur if the same font is not available on the viewing platform", 0, false);

        /**
         * The Feature indicating that there is at least one embedded TrueType CID font object
         */
        public final static Feature CIDFontTrueTypeEmbedded = new Feature("Embedded TrueType CID Font", "The PDF contains en embedded TrueType CID font", 0, false);

        /**
         * The Feature indicating that there is at least one unembedded TrueType CID font object
         */
        public final static Feature CIDFontTrueTypeUnembedded = new Feature("Unembedded TrueType CID Font", "The PDF contains an unembedded TrueType CID font. Rendering problems may occur if the same font is not available on the viewing platform", 0, false);

        /**
         * The Feature indicating that there is at least one embedded Compact CID font object
         */
        public final static Feature CIDFontCompactEmbedded = new Feature("Embedded Compact CID Font", "The PDF contains an embedded Compact Type 1 CID Font", 0, false);

        /**
         * The Feature indicating that there is at least one embedded Font with embedding restrictions
         */
        public final static Feature FontEmbeddingRestrictions = new Feature("Font with Embedding restrictions", "The PDF contains an embedded Font that has legal restrictions on embedding", 0, false);

        /**
         * The Feature indicating that the document contains a CMap with a non identical WMode entry.
         */
        public final static Feature CMapEmbeddedWithInvalidWMode = new Feature("Embedded CMap without identical WMode", "The PDF contains a CMap that has a non identical WMode entry. This isn't allowed under PDF/A", 0, false);

        /**
         * The Feature indicating that there is at least one embedded Type 1 subset font object that
         * doesn't have a CharSet string
         */
        public final static Feature FontType1SubsetWithoutCharset = new Feature("Type1 subset without defined Charset", "The PDF contains an embedded Type 1 font without a CharSet string. This is not allowed in PDF/A", 0, false);

        /**
         * The Feature indicating that one of the fonts has widths that don't match the font file's 
         * widths.
         */
        public final static Feature FontWidthsNotConsistent = new Feature("Font with inconsistent widths", "The PDF contains a font where the internal widths do not match those specified in the PDF. This is sometimes used to stretch glyphs, but is not allowed in PDF/A", 0, false);
        
        /**
         * The Feature indicating that one or more embedded TrueType Non-Symbolic fonts don't use the 
         * MacRomanEncoding or the WinAnsiEncoding
         */
        public final static Feature NonSymbolicTrueTypeWithoutMacRomanOrWinAnsiEncoding = new Feature("Non-Symbolic TrueType without MacRoman or WinAnsi Encoding", "The PDF contains a TrueType font that is marked as NonSymbolic, but that doesn't use the MacRoman or WinAnsi encoding. This leads to ambiguity and is not allowed in PDF/A", 0, false);
        
        /**
         * The Feature indicating that one or more embedded TrueType Symbolic fonts uses an Encoding.
         */
        public final static Feature SymbolicTrueTypeWithEncodingEntry = new Feature("Symbolic TrueType font with an Encoding specified", "The PDF contains a TrueType font that is marked as Synmbolic and also specifies an encoding. This is not allowed under PDF/A", 0, false);
	
        /**
         * The Feature indicating that at least one TrueType font contains multiple encodings
         */
        public final static Feature SymbolicTrueTypeWithoutOneEncoding = new Feature("Symbolic TrueType CMap contains multiple Encodings", "The PDF contains a TrueType font that contains multiple encodings, which is not allowed in PDF/A", 0, false);	
        
        /**
         * The Feature indicating that a subset CIDFont is missing the recommended CIDSet stream
         */
        public final static Feature CIDFontSubsetWithoutCIDSet = new Feature("Subset CID Font missing CIDSet stream", "The PDF contains a subset CID font which is missing the recommended CIDSet stream. This is not allowed under PDF/A", 0, false);
        
        /**
         * The Feature indicating the document has an embedded font that requires UTF-16 
         * encoding to access glyphs beyond the basic multilingual plane
         */
        public final static Feature UTF16Encoding = new Feature("UTF16 Encoding", "The PDF contains an embedded font that requires UTF-16 encoding to access character outside the Basic Multilingual Plane", 5, false);

        /**
         * This document has an embedded font that is missing one or more glyphs referenced in the PDF
         */
        public final static Feature FontWithMissingGlyphs = new Feature("Font without all required glyphs", "The PDF contains a Font that is missing some of the glyphs referenced in the PDF. This is not allowed under PDF/A, and the document may not render correctly", 0, false);   

        /**
         * The PDF contains a damaged or invalid font that may not be rendered correctly
         */
        public final static Feature InvalidFont = new Feature("Font is damaged or invalid", "Font is damaged or invalid. THis is not allowed under PDF/A, and the document may not render correctly", 0, false);   

        /**
         * The Feature indicating there is at least one Font that is missing a Metadata entry
         */
        public final static Feature FontWithoutMetadata = new Feature("Font is missing Metadata entry", "The PDF contains a font without any XMP MetaData. This metadata is required by the PDF/A specification, although this requirement is ignored by Acrobat", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                List pages = pdf.getPages();
                int x = 0;
                for (Iterator i = pages.iterator();i.hasNext();) {
                    PDFPage page = (PDFPage)i.next();
                    x += createFontMetadata(page.getDictionary("Resources"));
                }
                return x+" font(s) had Metadata created";
            }
            private int createFontMetadata(PDFDictionary resources) {
                int x = 0;
                PDFDictionary fonts = resources.getDictionary("Font");
                if (fonts != null) {
                    for (Iterator i = fonts.childIterator();i.hasNext();) {
                        PDFFont font = (PDFFont)i.next();
                    }
                }
                PDFDictionary xobjects = resources.getDictionary("XObject"); 
                if (xobjects!=null) {
                    for (Iterator i = xobjects.childIterator();i.hasNext();) {
                        PDFDictionary xobject = (PDFDictionary)i.next();
                        if (xobject.getDictionary("Resources")!=null) {
                            x += createFontMetadata(xobject.getDictionary("Resources"));
                        }
                    }
                }
                return x;
            }
        };   

        /**
         * The Feature indicating at least one CID TrueType Font is missing a CIDToGIDMap
         */
        public final static Feature CIDFontTrueTypeWithoutCIDToGIDMap = new Feature("TrueType has no CIDToGIDMap", "The PDF contains a CID TrueType Font without a CID to GID map. This map is required for PDF/A Compatibility", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                List pages = pdf.getPages();
                int x = 0;
                for (Iterator i = pages.iterator();i.hasNext();) {
                    PDFPage page = (PDFPage)i.next();
                    // Only fonts in each page's own Resources are visited, and only the first
                    // descendant of each Type0 font is examined. A CIDFontType2 descendant gets an
                    // Identity CIDToGIDMap and is counted.
                    PDFDictionary fonts = page.getDictionary("Resources") == null ? null : page.getDictionary("Resources").getDictionary("Font");
                    if (fonts == null)
                        continue;
                    for (Iterator j = fonts.childIterator();j.hasNext();) {
                        PDFDictionary obj = (PDFDictionary)j.next();
                        if (obj.getName("Subtype").equals("Type0")) {
                            PDFArray arr = obj.getArray("DescendantFonts");
                            PDFDictionary desc = arr.getDictionary(0);
                            if (desc.getName("Subtype").equals("CIDFontType2")) {
                                desc.put("CIDToGIDMap", new PDFName("Identity"));
                                x++;
                            }
                        }
                    }
                }
                return x+" CIDTrueType Font(s) CIDToGIDMap were set to Identity";
            }
        };   

        /**
         * The Feature indicating the document contains path operations that use a translucent color
         */
        public final static Feature Transparency = new Feature("Transparency", "The PDF contains path operations that use a translucent color", 4, false);

        /**
         * The Feature indicating at least one Page Stream contains the <i>BX</i> or <i>EX</i> operators.
         */
        public final static Feature BXEXOperator = new Feature("BX/EX used in Stream", "The PDF contains a stream including the BX/EX operators, which are used to mark sections of the page that may not display in all viewers", 0, false);

        /**
         * The Feature indicating at least one Page Stream contains an Inline Image.
         */
        public final static Feature InlineImage = new Feature("Inline Image", "The PDF contains a stream including Inline Images. These are sometimes used for Type 3 fonts but can be troublesome", 0, false);

        /**
          * The Feature indicating at least one Page Stream contains a line with a thickness of less than 0.2pt.
         */
        public final static Feature Hairline = new Feature("Hairline", "The PDF contains a stream including a hairline (defined as a line with a thickness of less thatn 0.2pt). It may not display correctly on all output devices", 0, false);

        /**
          * The Feature indicating at least one Page Stream contains a zero-width line.
         */
        public final static Feature ZeroWidthLine = new Feature("Zero-width line", "The PDF contains a stream including a line of zero-width. The display of these lines is device-dependent", 0, false);

        /**
         * The Feature indicating the document contains a shading pattern
         */
        public final static Feature ShadingPattern = new Feature("Shading Pattern", "The PDF contains a shading pattern", 0, false);
        
        /**
         * The Feature indicating the document contains at least one PostScript XObject
         */
        public final static Feature PostScriptXObject = new Feature("PostScript XObject", "The PDF contains a PostScript XObject, which is not supported by many viewers", 0, false);
        
        /**
         * The Feature indicating the document contains at least one Reference XObject
         */
        public final static Feature ReferenceXObject = new Feature("Reference XObject", "The PDF contains a Reference XObject, which is not supported by many viewers", 0, false);

        /** 
         * The Feature indicating the document contains a halftone dictionary with a name
         */
        public final static Feature HalftoneName = new Feature("Halftone Name Object", "The PDF contains a named HalfTone pattern", 0, false);

        /** 
         * The Feature indicating the document contains a halftone pattern not of Type 1 or 5
         */
        public final static Feature HalftoneNot1or5 = new Feature("Halftone Type not 1 or 5", "The PDF contains a HalfTone pattern type that isn't Type 1 or 5", 0, false);

        /** 
         * The Feature indicating the document contains a transfer function that is set to identity.
         */
        public final static Feature TransferFunctionIsIdentity = new Feature("Transfer Function = Identity", "The PDF contains Transfer Function that is set to Identity", 0, false);

        /** 
         * The Feature indicating the document contains a transfer function that is set to Default
         */
        public final static Feature TransferFunctionIsDefault = new Feature("Transfer Function = Default", "The PDF contains a Transfer Function that is set to \"Default\", which although the default value is not allowed in the PDF/X specification", 0, false) {
            // x counts the TR2 entries removed, not pages. Form XObjects are searched recursively.
            // An XObject shared by several pages is visited each time but counted once, because
            // later visits find nothing left to remove.
            String removeFromDocument(PDF pdf, OutputProfile op) {
                int x = 0;
                for (int i=0;i<pdf.getPages().size();i++) {
                    PDFPage page = pdf.getPage(i);
                    x += removeDefaultTransfer(page.getDictionary("Resources"));
                }
                return "Removed \"Default\" TR from "+x+" page(s) and/or XObject(s)";
            }
            private int removeDefaultTransfer(PDFDictionary resources) {
                int x = 0;
                PDFDictionary extState = resources.getDictionary("ExtGState");
                if (extState != null) {
                    for (Iterator i = extState.childIterator();i.hasNext();) {
                        PDFDictionary dict = (PDFDictionary)i.next();
                        PDFObject tr = dict.get("TR2");
                        if (tr instanceof PDFName && ((PDFName)tr).equals("Default")) {
                            dict.remove("TR2");
                            x++;
                        }
                    }
                }
                PDFDictionary xobjs = resources.getDictionary("XObject");
                if (xobjs != null) {
                    for (Iterator i=xobjs.childIterator();i.hasNext();) {
                        PDFStream xobj = (PDFStream)i.next();
                        PDFName name = xobj.getDict().getName("Subtype");
                        // Only XObjects with subtype Form are searched for nested resources.
                        if (name != null && name.equals("Form")) {
                            x += removeDefaultTransfer(xobj.getDict().getDictionary("Resources"));
                        }
                    }
                }
                return x;
            }
        };

        /** 
         * The Feature indicating the document contains a transfer function that is neither Identity or Default
         */
        public final static Feature TransferFunctionIsOther = new Feature("Transfer Function != Identity", "The PDF contains a Transfer Function that is not Default or Identity. This may cause problems in some print workflows", 0, false);

        /**
         * The Feature indicating the document contains any transfer function
         */
        public final static Feature TransferFunction = new Feature("Transfer Function", "The PDF sets a Transfer Function, which allows color components to be modified for nonlinear response in an output device and in the human eye. It's use typically causes problems in PDF/X and PDF/A workflows", 0, false);
        
        /**
         * The Feature indicating the document contains at least one Open Prepress Interface entry
         */
        public final static Feature OPI = new Feature("XObject contains OPI comments", "The PDF contains Open Prepress Interface comments", 0, false);

        /**
         * Whether the document contains operations to set the Rendering Intent
         */
        public final static Feature RenderingIntent = new Feature("Rendering Intent", "The PDF contains operations to set the Rendering Intent", 0, false);

        /**
         * Whether the document specifies an alternate image for printing
         */
        public final static Feature AlternateImagePrints = new Feature("Alternate Image Prints", "The PDF specifies that an alternate image should be used for printing", 0, false);
        
        /**
         * Whether the page stream contains at least one Form XObject
         */
        public final static Feature StreamContainsFormXObject = new Feature("FormXObject", "The PDF contains Form XObjects", 0, false);

        /**
         * Whether the page stream contains at least one Path graphics operator
         */
        public final static Feature StreamContainsPathOperators = new Feature("Path", "The PDF contains basic path operations in a page stream", 0, false);
         
        /**
         * Whether the page stream contains at least one Text graphics operator
         */
        public final static Feature StreamContainsText = new Feature("Text", "The PDF contains basic Text operations in a page stream", 0, false);

        /**
         * Whether any RenderingIntent operators have an unknown argument.
         */
        public final static Feature RenderingIntentUnknown = new Feature("Rendering Intent is an unknown value", "The PDF contains an unknown Rendering Intent", 0, false);

        /**
         * The Feature indicating the PDF contains an unknown operator in its stream
         */
        public final static Feature UnknownStreamOperator = new Feature("Unknown Operator in Stream", "The PDF contains an unknown operation in the stream. This is usually a sign of a corrupt PDF", 0, false);

        /**
         * The Feature indicating the PDF contains an image that has an alternate
         */
        public final static Feature AlternateImage = new Feature("Image has an alternate", "The PDF contains an image with an alternate", 0, false);

        /**
         * The Feature indicating the PDF contains an image that is interpolated
         */
        public final static Feature InterpolatedImage = new Feature("Interpolated Image", "The PDF contains an interpolated image", 0, false);

        /**
         * The Feature indicating the document has a Form.
         */
        public final static Feature Form = new Feature("Forms", "The PDF contains a Form", 0, true) {
            // The form elements are cleared before the AcroForm entry is removed.
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.getForm().getElements().clear();
                pdf.remove("AcroForm");
                return "Form was removed";
            }
        };

        /** 
         * The Feature indicating the document's Form specifies that appearances must be
         * generated by the viewer.
         */
        public final static Feature NeedAppearancesNotFalse = new Feature("Need Appearances", "The PDF Form specifies that appearances must be generated by the viewer", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                Form form = pdf.getForm();
                // The entry is removed only if present, but the message is returned either way.
                if (form.containsKey("NeedAppearances")) {
                    form.remove("NeedAppearances");
                }
                return "Form flag NeedAppearances was removed";
            }
        };
        
        /**
         * The Feature indicating the document is digitally signed by at least one signature.
         */
        public final static Feature DigitallySigned = new Feature("Digital Signature", "The PDF is digitally signed by at least one signature", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                for (Iterator i = pdf.getForm().getElements().entrySet().iterator();i.hasNext();) {
                    Map.Entry entry =  (Map.Entry)i.next();
                    // Only FormSignature elements with state 0 are removed. Removal goes through
                    // the iterator, which is how an entry can be removed from the map while it is
                    // being iterated.
                    if (entry.getValue() instanceof FormSignature && ((FormSignature)entry.getValue()).getState() == 0) {
                        i.remove();
                    }
                }
                return "Applied Signatures were removed";
            }
        };

        /**
         * The Feature indicating that the document has a <i>certifying</i> signature
         */
        public final static Feature AuthorSignature = new Feature("Author Signature", "the PDF contains an \"Author\" signature, also known as a certifying signature", 6, true) {
        };
        
        /**
         * The Feature indicating the document contains an XFA form that overrides the old-style PDF Form.
         */
        public final static Feature XFAForm = new Feature("XFA Forms", "The PDF contains an XFA form that overrides the old-style PDF Form.", 5, true);
        public final static Feature XFAForm20 = new Feature("XFA Forms version 2.0", "The PDF contains an XFA form matching version 2.0.", 5, true);
        public final static Feature XFAForm22 = new Feature("XFA Forms version 2.2", "The PDF contains an XFA form matching version 2.2.", 5, true);
        public final static Feature XFAForm24 = new Feature("XFA Forms version 2.4", "The PDF contains an XFA form matching version 2.4.", 5, true);
        public final static Feature XFAForm25 = new Feature("XFA Forms version 2.5", "The PDF contains an XFA form matching version 2.5.", 5, true);
        public final static Feature XFAForm26 = new Feature("XFA Forms version 2.6", "The PDF contains an XFA form matching version 2.6.", 5, true);
        public final static Feature XFAForm27 = new Feature("XFA Forms version 2.7", "The PDF contains an XFA form matching version 2.7.", 5, true);
        public final static Feature XFAForm28 = new Feature("XFA Forms version 2.8", "The PDF contains an XFA form matching version 2.8.", 5, true);
        public final static Feature XFAForm30 = new Feature("XFA Forms version 3.0", "The PDF contains an XFA form matching version 3.0.", 5, true);
        public final static Feature XFAForm31 = new Feature("XFA Forms version 3.1", "The PDF contains an XFA form matching version 3.1.", 5, true);

        /**
         * The Feature indicating the document has an OutputIntent
         */
        public final static Feature HasOutputIntent = new Feature("Output Intent", "The PDF contains an OutputIntent", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                // Empties the whole OutputIntents array, removing every intent whatever its
                // subtype.
                pdf.getDictionary("Root").getArray("OutputIntents").clear();
                return null;
            }
        };
        
        /**
         * The Feature indicating the document has an OutputIntent with a GTS_PDFX subtype
         */
        public final static Feature HasOutputIntentGTS_PDFX = new Feature("Output Intent of GTS_PDFX", "The PDF contains an OutputIntent which matches that required for PDF/X", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                PDFArray obj = pdf.getDictionary("Root").getArray("OutputIntents");
                for (int i=0;i<obj.size();i++) {
                    if (obj.getDictionary(i).getName("S").equals("GTS_PDFX")) {
                        // i-- makes the loop look at index i again, so consecutive GTS_PDFX
                        // entries are all removed.
                        obj.remove(i--);
                    }
                }
                return null;
            }
        };
        
        /**
         * The Feature indicating the document has an OutputIntent with a GTS_PDFA1 subtype
         */
        public final static Feature HasOutputIntentGTS_PDFA1 = new Feature("Output Intent of GTS_PDFA1", "The PDF contains an OutputIntent which matches that required for PDF/A", 0, true) {
            // The GTS_PDFA1 intent requirement is ignored in isCompatibleWith unless
            // device-dependent color has been recorded.
            boolean isExempt(OutputProfile op) {
                return !op.isSet(DeviceDependentColor);
            }
            String removeFromDocument(PDF pdf, OutputProfile op) {
                PDFArray obj = pdf.getDictionary("Root").getArray("OutputIntents");
                for (int i=0;i<obj.size();i++) {
                    if (obj.getDictionary(i).getName("S").equals("GTS_PDFA1")) {
                        obj.remove(i--);
                    }
                }
                return null;
            }
        };
        
        /**
         * The Feature indicating the document has an OutputIntent with a GTS_PDFA subtype.
         */
        public final static Feature HasOutputIntentGTS_PDFA = new Feature("Output Intent of GTS_PDFA", "The PDF contains an OutputIntent which matches the PDF/A requirement in AcrobatA, although the specification uses a different value", 0, true) {
            // The GTS_PDFA intent requirement is ignored in isCompatibleWith unless
            // device-dependent color has been recorded.
            boolean isExempt(OutputProfile op) {
                return !op.isSet(DeviceDependentColor);
            }
            String removeFromDocument(PDF pdf, OutputProfile op) {
                PDFArray obj = pdf.getDictionary("Root").getArray("OutputIntents");
                for (int i=0;i<obj.size();i++) {
                    if (obj.getDictionary(i).getName("S").equals("GTS_PDFA")) {
                        obj.remove(i--);
                    }
                }
                return null;
            }
        };
        
        /**
         * The Feature indicating the document has a Grayscale output intent.
         */
        public final static Feature HasGrayOutputIntent = new Feature("Output Intent is Grayscale", "The PDF contains an OutputIntent which is in a Grayscale ColorSpace", 0, true);

        /**
         * The Feature indicating the document has an RGB output intent.
         */
        public final static Feature HasRGBOutputIntent = new Feature("Output Intent is RGB", "The PDF contains an OutputIntent which is in an RGB ColorSpace", 0, true);
    
        /**
         * The Feature indicating the document has a CMYK output intent.
         */
        public final static Feature HasCMYKOutputIntent = new Feature("Output Intent is CMYK", "The PDF contains an OutputIntent which is in a CMYK ColorSpace", 0, true);
   
        /** 
         * The Feature indicating the document has an OutputIntent of an unknown colorspace
         */
        public final static Feature HasUnknownOutputIntent = new Feature("Output Intent is Unknown", "The PDF contains an OutputIntent which in an unknown ColorSpace", 0, true);

        /**
         * The Feature indicating the document contains an OutputIntent which is not in the http://www.color.org registry
         */
        public final static Feature UnknownOutputIntentRegistry = new Feature("Output Intent is not in the http://www.color.org registry", "The PDF contains an OutputIntent which is not in the http://www.color.org registry", 0, true);

        /**
         * The Feature indicating the document contains at least one OutputIntent which does not embed an ICC profile
         */
        public final static Feature HasUnembeddedOutputIntent = new Feature("Output Intent does not embed an ICC profile", "The PDF contains an OutputIntent which does not embed an ICC profile", 0, true);

        /**
         * The Feature indicating the document contains an OutputIntent which is not in the http://www.color.org
         * registry and does not embed an ICC profile
         */
        public final static Feature UnknownOutputIntentRegistryWithoutProfile = new Feature("Output Intent is not in the http://www.color.org registry and has no ICC profile", "The PDF contains an OutputIntent which is not in the http://www.color.org registry and does not embed an ICC Profile", 0, true);

        /**
         * The Feature indicating the document contains more than one OutputIntent
         */
        public final static Feature HasMultipleOutputIntents = new Feature("Multiple Output Intents", "The PDF contains multiple Output Intents", 0, true);
        
        /**
         * The Feature indicating the document contains more than one OutputIntent which refer to different ICC profiles
         */
        public final static Feature HasMultipleDifferentOutputIntents = new Feature("Multiple Different Output Intents", "The PDF contains multiple Output Intents with different ICC profiles", 0, true);

        /**
         * The Feature indicating the Info Dictionary matches the PDF/X-1a:2001 standard
         */
        public final static Feature InfoMeetsPDFX1a_2001 = new Feature("Info Dictionary meets PDF/X-1a:2001", "The PDF Info Dictionary matches the requirements for PDF/X-1a:2001", 0, true) {
            // PDF/X-1a:2001 writes both the version and conformance keys. The 2003 and X-3
            // variants below write only the version, while every removal clears both keys.
            String addToDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("GTS_PDFXVersion", "PDF/X-1:2001");
                pdf.setInfo("GTS_PDFXConformance", "PDF/X-1a:2001");
                return null;
            }
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("GTS_PDFXVersion", null);
                pdf.setInfo("GTS_PDFXConformance", null);
                return null;
            }
        };
        
        /**
         * The Feature indicating the Info Dictionary matches the PDF/X-1a:2003 standard
         */
        public final static Feature InfoMeetsPDFX1a_2003 = new Feature("Info Dictionary meets PDF/X-1a:2003", "The PDF Info Dictionary matches the requirements for PDF/X-1a:2003", 0, true) {
            String addToDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("GTS_PDFXVersion", "PDF/X-1a:2003");
                return null;
            }
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("GTS_PDFXVersion", null);
                pdf.setInfo("GTS_PDFXConformance", null);
                return null;
            }
        };
        
        /**
         * The Feature indicating the Info Dictionary matches the GTS_PDFX = "PDF/X-3:2002" standard
         */
        public final static Feature InfoMeetsPDFX3_2002 = new Feature("Info Dictionary meets PDF/X-3:2002", "The PDF Info Dictionary matches the requirements for PDF/X-3:2002", 0, true) {
            String addToDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("GTS_PDFXVersion", "PDF/X-3:2002");
                return null;
            }
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("GTS_PDFXVersion", null);
                pdf.setInfo("GTS_PDFXConformance", null);
                return null;
            }
        };
        
        /**
         * The Feature indicating the Info Dictionary matches the GTS_PDFX = "PDF/X-3:2003" standard
         */
        public final static Feature InfoMeetsPDFX3_2003 = new Feature("Info Dictionary meets PDF/X-3:2003", "The PDF Info Dictionary matches the requirements for PDF/X-3:2003", 0, true) {
            String addToDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("GTS_PDFXVersion", "PDF/X-3:2003");
                return null;
            }
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("GTS_PDFXVersion", null);
                pdf.setInfo("GTS_PDFXConformance", null);
                return null;
            }
        };
        
        /**
         * The Feature indicating the Info Dictionary matches the "PDF/A-1b:2005" standard
         */
        public final static Feature InfoMeetsPDFA1b_2005 = new Feature("Info Dictionary meets PDF/A-1b:2005", "The PDF Info Dictionary matches the requirements for PDF/A-1b:2005", 4, false) {
            // Sets part 1 and conformance B, and clears the amd key.
            String addToDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("xmp:pdfaid:part", "1");
                pdf.setInfo("xmp:pdfaid:conformance", "B");
                pdf.setInfo("xmp:pdfaid:amd", null);
                return null;
            }
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("xmp:pdfaid:part", null);
                pdf.setInfo("xmp:pdfaid:conformance", null);
                pdf.setInfo("xmp:pdfaid:amd", null);
                return null;
            }
        };

        /**
         * The Feature indicating the Info Dictionary matches the incorrect "PDF/A-1b:2005" standard used by Acrobat 7
         */
        public final static Feature InfoMeetsPDFA1b_2005_Acrobat7 = new Feature("Info Dictionary meets the incorrect variation of PDF/A-1b:2005 required by Acrobat 7", "The PDF Info Dictionary matches the incorrect requirements for PDF/A-1b:2005 create and required by Acrobat 7. This uses a slightly different namespace to the correct PDF/A namespace. Setting this feature and InfoMeetsPDFA1b_2005 will, unfortunately, cause Acrobat 8 to incorrectly flag the document as not meeting the PDF/A specification, so we recommend not setting it unless you have a specific reason to target Acrobat 7.0", 0, false) {
            String addToDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("xmp:pdfaidold:part", "1");
                pdf.setInfo("xmp:pdfaidold:conformance", "B");
                pdf.setInfo("xmp:pdfaidold:amd", null);
                return null;
            }
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("xmp:pdfaidold:part", null);
                pdf.setInfo("xmp:pdfaidold:conformance", null);
                pdf.setInfo("xmp:pdfaidold:amd", null);
                return null;
            }
        };

        /**
         * The Feature indicating the Info Dictionary matches the "PDF/A-1a:2005" standard
         */
        public final static Feature InfoMeetsPDFA1a_2005 = new Feature("Info Dictionary meets PDF/A-1a:2005", "The PDF Info Dictionary matches the requirements for PDF/A-1a:2005", 0, false) {
            String removeFromDocument(PDF pdf, OutputProfile op) {
                pdf.setInfo("pdfaid:part", null);
                pdf.setInfo("pdfaid:amd", null);
                pdf.setInfo("pdfaid:conformance", null);
                return null;
            }
        };

        /**
         * The Feature indicating the box to display is not the Bleed or Media box
         */
        public final static Feature ViewBoxNotBleedBox = new Feature("ViewerPreferences boxes are not Bleed or Media Box", "The PDF Options specify that the box to display is not the Bleed or Media box", 0, false);
        
        /**
         * The Feature indicating that flags have been set that cause the PDF to be
         * recognized as a photo for printing.
         */
        public final static Feature ImagePluginHeader = new Feature("Set Image-Only flags", "The PDF contains flags that cause it to be recognized as a photo for printing in Acrobat 6", 0, false);

        /**
         * The Feature indicating that regular compression should be used in the document.
         */
        public final static Feature RegularCompression = new Feature("Use Regular Compression", 0, true) {
            // Being exempt lets a profile require or deny this feature, as NoCompression does,
            // without it ever making a document incompatible.
            boolean isExempt(OutputProfile op) { return true; }
        };

        /**
         * The Feature indicating that maximum compression should be used in the document.
         */
        public final static Feature MaximumCompression = new Feature("Use Maximum Compression", 0, true) {
            boolean isExempt(OutputProfile op) { return true; }
        };

        /**
         * The Feature indicating that duplicate PDF objects should be consolidated when saving.
         */
        public final static Feature MergeResources = new Feature("Consolidate duplicate PDF objects when saving", 0, true) {
            boolean isExempt(OutputProfile op) { return true; }
        };

        /**
         * Indicates that the PDF is damaged and was repaired.
         */
        public final static Feature FileIsDamaged = new Feature("PDF is damaged", "The PDF is damaged and does not meet the PDF specification. It has been repaired as best as possible, although depending on the extent of the damage some data may theoretically have been lost (although typically this is unlikely)", 0, true) {
            // Like the other syntax features below that return null, this clears the feature
            // without changing the document and without logging anything.
            String removeFromDocument(PDF pdf, OutputProfile op) { return null; }
        };

        /**
         * The Feature indicating the PDF's whitespace doesn't match that required by the PDF/A specification
         */
        public final static Feature ImperfectWhitespace = new Feature("PDF has whitespace which doesn't match the PDF/A requirement", "The PDF contains whitespace which although acceptable, does not match the stricter reuquirements of the PDF/A", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) { return null; }
        };

        /**
         * The Feature indicating the PDF contains at least one stream object that has the wrong length
         */
        public final static Feature StreamLengthIncorrect = new Feature("PDF contains stream with invalid Length", "The PDF contains a stream object with an invalid Length. This is repairable and quite common, but explicitly disallowed in the PDF/A specification and my indicate damage to the PDF", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) { return null; }
        };

        /**
         * The Feature indicating the PDF contains at least one stream object missing a final EOL marker
         */
        public final static Feature NoEOLStream = new Feature("PDF contains a stream without an EOL character", "The PDF contains a stream without a trailing EOL. This is quite normal, but disallowed in PDF/A", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) { return null; }
        };

        /**
         * The Feature indicating the PDF contains at least one hexadecimal string value with an odd length
         */
        public final static Feature OddHexString = new Feature("PDF contains Hex string with odd length", "The PDF contains a Hex string with an odd length. This is repairable but disallowed in PDF/A", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) { return null; }
        };

        /**
         * The Feature indicating the PDF contains junk before the PDF header.
         */
        public final static Feature HeaderNotAtStart = new Feature("PDF header not at start", "The PDF contains junk before the header. Although allowed, this is not recommended", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) { return null; }
        };

        /**
         * The Feature indicating the PDF contains junk after the trailer.
         */
        public final static Feature TrailerNotAtEnd = new Feature("PDF trailer not at end", "The PDF contains junk after the trailer. Although allowed, this is not recommended", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) { return null; }
        };

        /**
         * The Feature indicating the PDF has no four-byte binary marker after the header.
         */
        public final static Feature NoFourByteComment = new Feature("PDF missing four-byte binary marker", "The PDF is missing the 4-byte binary marker after the header. This can cause it to be treated as text and therefore corrupted by some invalid Windows-based workflows", 0, true) {
            String removeFromDocument(PDF pdf, OutputProfile op) { return null; }
        };

        /**
         * The Feature indicating the PDF contains at least one array that contains
         * more than 8191 entries.
         */
        public final static Feature ArrayOverflow = new Feature("PDF contains an Array greater than 8191 elements", "The PDF contains an Array greater than 8191 elements long, which is officially disallowed by the PDF specification (although many PDF processors will have no trouble with these documents)", 0, true);

        /**
         * The Feature indicating the PDF contains at least one dictionary that contains
         * more than 4095 entries.
         */
        public final static Feature DictionaryOverflow = new Feature("PDF contains a Dictionary with more than 4095 entries", "The PDF contains a Dictionary with more than 4095 entries, which is officially disallowed by the PDF specification (although many PDF processors will have no trouble with these documents)", 0, true);

        /**
         * The Feature indicating the PDF contains at least one integer greater 
         * than 2^31-1.
         */
        public final static Feature IntegerOverflow = new Feature("PDF contains an Integer greater than 2^31-1", "The PDF contains an Integer greater than 2^31-1, which is officially disallowed by the PDF specification", 0, true);

        /**
         * The Feature indicating the PDF contains a name greater than 127 bytes.
         */
        public final static Feature NameOverflow = new Feature("PDF contains a Name greater than 127 bytes", "The PDF contains an Name greater than 127 bytes, which is officially disallowed by the PDF specification", 0, true);

        /**
         * The Feature indicating the PDF contains a string greater than 65535 bytes long.
         */
        public final static Feature StringOverflow = new Feature("PDF contains a String greater than 65535 bytes", "The PDF contains an String greater than 65535 bytes, which is officially disallowed by the PDF specification", 0, true);

        /**
         * The Feature indicating the PDF contains a DeviceN color space with 9 or more
         * components.
         */
        public final static Feature Device9ColorSpace = new Feature("PDF contains a DeviceN ColorSpace with 9 or more components", "The PDF contains a DeviceN ColorSpace with more than 8 components, which is officially disallowed by the PDF specification 1.4", 0, false);

        /**
         * The Feature indicating the PDF contains a DeviceN color space with 33 or more
         * components.
         */
        public final static Feature Device33ColorSpace = new Feature("PDF contains a DeviceN ColorSpace with 33 or more components", "The PDF contains a DeviceN ColorSpace with more than 32 components, which is officially disallowed by the PDF specification 1.7", 0, false);

        /**
         * The Feature indicating at least one ICC color profile is invalid.
         */
        public final static Feature InvalidColorProfile = new Feature("PDF contains an invalid ICC color profile", 0, false);

        /**
         * The Feature indicating the PDF contains a bitmap image made up of a single pixel.
         */
        public final static Feature SinglePixelImage = new Feature("PDF contains Single Pixel image", "The PDF contains a bitmap image made up of a single pixel. This is very inefficient", 0, false);
        
        /**
         * Allows uncalibrated RGB in PDF/X-3 profiles, as allowed by Acrobat.
         */
        final static Feature RGBAllowedInPDFX3 = new Feature("RGB allowed in PDF/X-3", "Allows uncalibrated RGB in PDF/X-3 profiles, as allowed by Acrobat", 0, false) {
            String addToDocument(PDF pdf, OutputProfile op) { return null; }
        };

        final static Feature NoMediaBox = new Feature("No Media Box", "The PDF has no MediaBox specified on one or more pages", 0, false);
        
        final static Feature PageIsSeparationPlate = new Feature("Page is a Separation Plate", 0, false);
        
        final static Feature MarkedProperties = new Feature("Marked Properties", 0, false);
        
        final static Feature ExternalFileReferenceOther = new Feature("External File Reference", 0, false);
        
        /**
        * The Feature indicating a TrueType font uses the WinAnsi or MacRoman encoding.
        */
        final static Feature TrueTypeWinAnsiOrMacRoman = new Feature("TrueType uses WinAnsi or MacRoman encoding", 0, false);

        final static Feature FontMissingToUnicode = new Feature("Font is missing ToUnicode entry", 0, false);

        final static Feature AnnotationWithoutContent = new Feature("Annotation has no content", 0, false);

        /**
         * The Feature indicating the PDF is a PDF 2.0 document
         */
        final static Feature PDFVersion20 = new Feature("PDF version is 2.0", "The PDF header describes this document as version 2.0", 8, true);

        /**
         * The Feature indicating the PDF has more than 8388607 indirect objects.
         */
        final static Feature IndirectObjectOverflow = new Feature("PDF contains more than 8388607 indirect objects", "The PDF contains more than 8388607 indirect objects, which is officially disallowed by the PDF specification", 0, true);

        /**
         * The Feature indicating an OutputIntent refers to an external ICC profile with DestOutputProfileRef.
         */
        final static Feature HasReferenceOutputIntent = new Feature("Output Intent refers to an external ICC profile", "The PDF contains an OutputIntent which refers to an external ICC profile rather than embedding it", 0, true);

        /**
         * The Feature indicating a stream uses a filter that is not recognised.
         */
        final static Feature FilterUnknown = new Feature("Unknown Filter used", "The PDF contains data encoded with an unrecognised filter", 0, false);

        /**
         * The Feature indicating the content contains colors that are not gray.
         */
        final static Feature ColorContent = new Feature("Color content", "The PDF contains content painted in a color that is not gray", 0, false);

        /**
         * The Feature indicating all the content colors found so far are gray.
         */
        final static Feature GrayscaleContent = new Feature("Grayscale content", "The PDF contains content painted only in shades of gray", 0, false);

        /**
         * The Feature indicating the PDF contains a color image.
         */
        final static Feature ColorImage = new Feature("Color image", "The PDF contains a bitmap image in color", 0, false);

        /**
         * The Feature indicating the PDF contains a grayscale image.
         */
        final static Feature GrayscaleImage = new Feature("Grayscale image", "The PDF contains a bitmap image in shades of gray", 0, false);

        /**
         * The Feature indicating the PDF contains a black and white image.
         */
        final static Feature BlackAndWhiteImage = new Feature("Black and white image", "The PDF contains a bitmap image in black and white only", 0, false);

        /**
         * The Feature indicating the graphics state is nested more than 28 levels deep.
         */
        final static Feature NestingOverflow = new Feature("PDF contains graphics states nested more than 28 deep", "The PDF saves the graphics state more than 28 levels deep, which is officially disallowed by the PDF specification", 0, false);

        /**
         * The Feature indicating two Separation color spaces with the same colorant are defined differently.
         */
        final static Feature DuplicateSeparation = new Feature("Separation colorant defined more than once", "The PDF contains two Separation ColorSpaces with the same colorant name but different definitions", 0, false);

        /**
         * The Feature indicating overprinting is switched on.
         */
        final static Feature Overprint = new Feature("Overprint", "The PDF switches on overprinting", 0, false);

        /**
         * The Feature indicating overprinting is switched on while painting in an ICC-based CMYK ColorSpace.
         */
        final static Feature OverprintInICCCMYK = new Feature("Overprint in ICC-based CMYK", "The PDF switches on overprinting while painting in an ICC-based CMYK ColorSpace", 0, false);

        /**
         * The Feature indicating text is drawn with a glyph missing from its font.
         */
        final static Feature NotdefGlyph = new Feature("Text uses the .notdef glyph", "The PDF contains text using characters missing from the font, which are drawn with the .notdef glyph", 0, false);

        /**
         * The Feature indicating tagged text uses private use characters without ActualText.
         */
        final static Feature PrivateUseGlyphsWithoutActualText = new Feature("Private use characters without ActualText", "The PDF contains tagged text with characters from the Unicode private use area and no ActualText", 0, false);

        /**
         * The Feature indicating tagged text has no language specified.
         */
        final static Feature TaggedTextLanguageUnspecified = new Feature("Tagged text language unspecified", "The PDF contains tagged text with no language specified for it or the document", 0, false);

        static {
            // ALL is built from the registry in declaration order, so ALL[i].index == i for every
            // Feature. This block must stay after the last Feature constant. Afterwards registry
            // is null, so no Feature can be constructed once the class has initialised:
            // registry.add would throw NullPointerException.
            ALL = (Feature[])registry.toArray(new Feature[0]);
            registry = null;
        }
        
        Feature(String name, int minVersion, boolean documentLevel) {
            // The description is derived from the name. For example, "Use Regular Compression"
            // gives "The PDF is/has Use Regular Compression".
            this(name, "The PDF is/has "+name, minVersion, documentLevel);
        }
        
        Feature(String name, String description, int minVersion, boolean documentLevel) {
            this.name = name;
            this.description = description;
            this.minVersion = minVersion;
            this.documentLevel = documentLevel;
            // The index is the Feature's position in declaration order, and it is also the
            // Feature's bit in every OutputProfile BitSet. Reordering or inserting constants
            // therefore renumbers every Feature after that point.
            index = count++;
            registry.add(this);
        }

        public String toString() {
            return name;
        }
        
        public final String getDescription() {
            return description;
        }
        
        /**
         * Return true if this Feature should not be used as a criteria
         * for incompatibility with the specified OutputProfile.
         */
        boolean isExempt(OutputProfile op) { return false; }

        boolean getDocumentLevel() {
            return documentLevel;
        }

        void onSet(OutputProfile op) {}
        void onClear(OutputProfile op) {}
        
        /**
         * Runs removeFromDocument, logs its message when it is non-null, then clears the feature.
         * A null message means nothing is logged. UnsupportedOperationException, the default for
         * features that cannot be removed, is returned rather than thrown and leaves the feature
         * set. Below verbosity 4, or when the exception has no cause, the exception itself is
         * returned; otherwise its cause is returned. Other runtime exceptions propagate.
         */
        Exception removeFeature(PDF pdf, OutputProfile op) {
            try {
                String msg = removeFromDocument(pdf, op);
                if (msg != null) {
                    PDF.logger.warning("OP1", "Document was altered to remove \""+name+"\": "+msg);
                }
                op.clear(this);
                return null;
            } catch(UnsupportedOperationException e) {
                if (PDF.errorLevel < 4 || e.getCause() == null)
                    return e;
                else
                    return (Exception)e.getCause();
            }
        }
        
        /**
         * Mirrors removeFeature for adding. The op.set call at the end throws
         * IllegalStateException if op denies this feature or is locked, and this method does not
         * catch it.
         */
        Exception addFeature(PDF pdf, OutputProfile op) {
            try {
                String msg = addToDocument(pdf, op);
                if (msg != null) {
                    PDF.logger.warning("OP1", "Document was altered to add \""+name+"\": "+msg);
                }
                op.set(this);
                return null;
            } catch(UnsupportedOperationException e) {
                if (PDF.errorLevel < 4 || e.getCause() == null)
                    return e;
                else
                    return (Exception)e.getCause();
            }
        }

        /**
         * The defaults throw, which marks a feature as one that cannot be removed or added
         * automatically. Features that can alter the document override these and return a message
         * to log, or null.
         */
        String removeFromDocument(PDF pdf, OutputProfile op) throws UnsupportedOperationException { throw new UnsupportedOperationException(); }
        String addToDocument(PDF pdf, OutputProfile op) throws UnsupportedOperationException { throw new UnsupportedOperationException(); }
        
        /**
         * For each event, walks the action chain with lastKept holding the last kept action. A removed
         * action is unlinked from the event when it is at the head of the chain, or from lastKept
         * otherwise. When additional is set, actions on Event.OPEN are kept regardless of names.
         * For example, the chain A -> Launch -> C with names {"Launch"} becomes A -> C, and the
         * method returns 1.
         */
        protected final int removePDFActions(PDF pdf, boolean additional, String[] names) {
            int x = 0;
            for (int k=0;k<Event.ALL.length;k++) {
                PDFAction action = pdf.getAction(Event.ALL[k]);
                PDFAction lastKept = null; 
                while(action!=null) {
                    // an action is kept if its type is not one of the names; with no names every action is removed
                    boolean keep = names != null;
                    boolean open = Event.ALL[k] == Event.OPEN;
                    String s = action.getName("S").getName();
                    // An empty names array keeps every action.
                    for (int l=0;keep && l<names.length;l++) {
                        keep = !s.equals(names[l]);
                    }
                    if ((additional && open) || keep) {
                        lastKept = action;
                    } else {
                        if (lastKept==null) {
                            pdf.setAction(Event.ALL[k], action.getNext());
                        } else {
                            lastKept.setNext(action.getNext());
                        }
                        x++;
                    }
                    action = action.getNext();
                }
            }
            return x;
        }
        
        /**
         * Uses the same chain splicing as removePDFActions, for each page and event, but without
         * the open-event exemption.
         */
        protected final int removePageActions(PDF pdf, String[] names) {
            int x = 0;
            int pages = pdf.getNumberOfPages();
            for (int i=0;i<pages;i++) {
                PDFPage page = pdf.getPage(i);
                for (int k=0;k<Event.ALL.length;k++) {
                    PDFAction action = page.getAction(Event.ALL[k]);
                    PDFAction lastKept = null; 
                    while(action!=null) {
                        boolean keep = names != null;
                        String s = action.getName("S").getName();
                        for (int l=0;keep && l<names.length;l++) {
                            keep = !s.equals(names[l]);
                        }
                        if (!keep) {
                            if (lastKept==null) {
                                page.setAction(Event.ALL[k], action.getNext());
                            } else {
                                lastKept.setNext(action.getNext());
                            }
                            x++;
                        } else {
                            lastKept = action;
                        }
                        action = action.getNext();
                    }
                }
            }
            return x;
        }
        
        protected final int removeFieldActions(PDF pdf, String[] names) {
            int x = 0;
            // Fields are visited only when the catalog has an AcroForm entry.
            if (pdf.getDictionary("Root").containsKey("AcroForm")) {
                for (Iterator f = pdf.getForm().getElements().values().iterator();f.hasNext();) {
                    FormElement elem = (FormElement)f.next();
                    for (int k=0;k<Event.ALL.length;k++) {
                        PDFAction action = elem.getAction(Event.ALL[k]);
                        PDFAction lastKept = null; 
                        while(action!=null) {
                            boolean keep = names != null;
                            String s = action.getName("S").getName();
                            for (int l=0;keep && l<names.length;l++) {
                                keep = !s.equals(names[l]);
                            }
                            if (!keep) {
                                if (lastKept==null) {
                                    elem.setAction(Event.ALL[k], action.getNext());
                                } else {
                                    lastKept.setNext(action.getNext());
                                }
                                x++;
                            } else {
                                lastKept = action;
                            }
                            action = action.getNext();
                        }
                    }
                }
            }
            return x;
        }
       
        /**
         * Widget actions are checked on every event. A link annotation has a single action chain,
         * checked only when widgetsOnly is false. Other annotation types are never touched.
         */
        protected final int removeAnnotationActions(PDF pdf, String[] names, boolean widgetsOnly) {
            int x = 0; 
            int pages = pdf.getNumberOfPages();
            for (int i=0;i<pages;i++) {
                List annotations = pdf.getPage(i).getAnnotations();
                for (int j=0;j<annotations.size();j++) {
                    PDFAnnotation annot = (PDFAnnotation)annotations.get(j);
                    if (annot instanceof WidgetAnnotation) {
                        for (int k=0;k<Event.ALL.length;k++) {
                            PDFAction action = ((WidgetAnnotation)annot).getAction(Event.ALL[k]);
                            PDFAction lastKept = null; 
                            while(action!=null) {
                                boolean keep = names != null;
                                String s = action.getName("S").getName();
                                for (int l=0;keep && l<names.length;l++) {
                                    keep = !s.equals(names[l]);
                                }
                                if (!keep) {
                                    if (lastKept==null) {
                                        ((WidgetAnnotation)annot).setAction(Event.ALL[k], action.getNext());
                                    } else {
                                        lastKept.setNext(action.getNext());
                                    }
                                    x++;
                                } else {
                                    lastKept = action;
                                }
                                action = action.getNext();
                            }
                        }
                    } else if (!widgetsOnly && (annot instanceof AnnotationLink)) {
                        PDFAction action = ((AnnotationLink)annot).getAction();
                        PDFAction lastKept = null; 
                        while(action!=null) {
                            boolean keep = names != null;
                            String s = action.getName("S").getName();
                            for (int l=0;keep && l<names.length;l++) {
                                keep = !s.equals(names[l]);
                            }
                            if (!keep) {
                                if (lastKept==null) {
                                    ((AnnotationLink)annot).setAction(action.getNext());
                                } else {
                                    lastKept.setNext(action.getNext());
                                }
                                x++;
                            } else {
                                lastKept = action;
                            }
                            action = action.getNext();
                        }
                    }
                }
            }
            return x;
        }

        /**
         * Recurses into child bookmarks, so the count covers the whole tree.
         */
        protected int removeBookmarkActions(List bookmarks, String[] names) {
            int x = 0;
            for (int k=0;k<bookmarks.size();k++) {
                PDFBookmark book = (PDFBookmark)bookmarks.get(k);
                PDFAction action = book.getAction();
                PDFAction lastKept = null; 
                while(action!=null) {
                    boolean keep = names != null;
                    String s = action.getName("S").getName();
                    for (int l=0;keep && l<names.length;l++) {
                        keep = !s.equals(names[l]);
                    }
                    if (!keep) {
                        if (lastKept==null) {
                            book.setAction(action.getNext());
                        } else {
                            lastKept.setNext(action.getNext());
                        }
                        x++;
                    } else {
                        lastKept = action;
                    }
                    action = action.getNext();
                }
                x += removeBookmarkActions(book.getBookmarks(), names);
            }
            return x;
        }
        
        /**
         * Remove actions of the specified type (or all actions if type is null) from the
         * document, pages, fields, annotations and bookmarks. If additionalOnly is set,
         * all document actions except those run on open are removed and bookmarks are left alone.
         */
        protected String removeAnnotationType(String type, boolean additionalOnly, PDF pdf, OutputProfile op) {
            // When additionalOnly is set, type is ignored for matching and name stays null, so the
            // helpers remove every action they visit.
            String[] name = null;
            if (type != null && !additionalOnly) {
                name = new String[] {type};
            }
            int x = 0;
            x = removePDFActions(pdf, additionalOnly, name);
            int y = removePageActions(pdf, name);
            int z = removeFieldActions(pdf, name);
            int a = removeAnnotationActions(pdf, name, false);
            int b = 0;
            if (!additionalOnly) {
                b = removeBookmarkActions(pdf.getBookmarks(), name);
            }
            String s = "";
            if (x != 0) {
                s += x+" pdf, ";
            }
            if (y != 0) {
                s += y+" page, ";
            }
            if (z != 0) {
                s += z+" field, ";
            }
            if (a != 0) {
                s += a+" widget, ";
            }
            if (b != 0) {
                s += b+" bookmark, ";
            }
            // Builds the message from the counts. For example, x=2, y=1 and type "Launch" give "2
            // pdf, 1 page Launch action(s) were removed". The "widget" count also includes link
            // annotation actions. When nothing was removed the result is null, so removeFeature
            // logs nothing.
            type = type == null ? "" : " "+type;
            return s.length() == 0 ? null : s.substring(0, s.length()-2) + type+" action(s) were removed";
        }
        
        /**
         * Selects resources for {@link #getAllResources}: type is the resource category
         * ("Font", "XObject", "ExtGState" ...), key the resource name, resource its value.
         */
        interface ResourceMatcher {
            boolean match(String type, String key, PDFObject resource);
        }

        /**
         * Return the resources of every page, and of the Form XObjects they use, that the
         * matcher accepts. Each resource is listed once, however often it is used.
         */
        final List getAllResources(PDF pdf, ResourceMatcher matcher) {
            List out = new ArrayList();
            IdentitySet seen = new IdentitySet();
            for (int i=0;i<pdf.getNumberOfPages();i++) {
                collectResources(pdf.getPage(i).getDictionary("Resources"), matcher, out, seen);
            }
            return out;
        }

        private void collectResources(PDFDictionary resources, ResourceMatcher matcher, List out, IdentitySet seen) {
            if (resources == null || !seen.add(resources)) {
                return;
            }
            for (Iterator i = resources.keys().iterator();i.hasNext();) {
                String type = (String)i.next();
                PDFObject group = resources.get(type);
                if (!(group instanceof PDFDictionary)) {
                    continue;
                }
                PDFDictionary dict = (PDFDictionary)group;
                for (Iterator j = new ArrayList(dict.keys()).iterator();j.hasNext();) {
                    String key = (String)j.next();
                    PDFObject value = dict.get(key);
                    if (value == null) {
                        continue;
                    }
                    if (matcher.match(type, key, value) && seen.add(value)) {
                        out.add(value);
                    }
                    // Form XObjects carry their own resources
                    if (type.equals("XObject") && value instanceof PDFStream) {
                        PDFDictionary xobj = ((PDFStream)value).getDict();
                        PDFName subtype = xobj.getName("Subtype");
                        if (subtype != null && subtype.equals("Form")) {
                            collectResources(xobj.getDictionary("Resources"), matcher, out, seen);
                        }
                    }
                }
            }
        }

        /**
         * Always records DeviceDependentColor. It then looks at the color's component count (1
         * gray, 3 RGB, 4 CMYK) and flags a mismatch when the profile has neither an output intent
         * of that kind nor an unembedded one. Annotation color features set
         * AnnotationColorMismatchesIntent. Other features set the Device*With*Intent feature for
         * the first other intent type found. For example, RGB color with a CMYK intent and no RGB
         * intent sets DeviceRGBWithCMYKIntent. If no intent is recorded at all, only
         * DeviceDependentColor is set. Each set call throws IllegalStateException if op denies
         * that feature.
         */
        protected final void checkColorMatchesOutputIntent(OutputProfile op, int len, Feature f) {
            // Setting this makes the GTS_PDFA and GTS_PDFA1 output intent requirements count in
            // isCompatibleWith, since they are exempt only while it is unset.
            op.set(DeviceDependentColor);
            // onSet only runs the first time a color feature is set. The Has*OutputIntent features
            // must therefore already be set on op, or a later intent will not cause the mismatch
            // to be detected.
            if (len == 1) {
                if (!op.isSet(HasGrayOutputIntent) && !op.isSet(HasUnembeddedOutputIntent)) {
                    if (f == AnnotationDeviceGrayColor) {
                        op.set(AnnotationColorMismatchesIntent);
                    } else {
                        if (op.isSet(HasRGBOutputIntent))
                            op.set(DeviceGrayWithRGBIntent);
                        else if (op.isSet(HasCMYKOutputIntent))
                            op.set(DeviceGrayWithCMYKIntent);
                    }
                }
            } else if (len == 3) {
                if (!op.isSet(HasRGBOutputIntent) && !op.isSet(HasUnembeddedOutputIntent)) {
                    if (f == AnnotationDeviceRGBColor) {
                        op.set(AnnotationColorMismatchesIntent);
                    } else {
                        if (op.isSet(HasGrayOutputIntent))
                            op.set(DeviceRGBWithGrayIntent);
                        else if (op.isSet(HasCMYKOutputIntent))
                            op.set(DeviceRGBWithCMYKIntent);
                    }
                }
            } else if (len == 4) {
                if (!op.isSet(HasCMYKOutputIntent) && !op.isSet(HasUnembeddedOutputIntent)) {
                    if (f == AnnotationDeviceCMYKColor) {
                        op.set(AnnotationColorMismatchesIntent);
                    } else {
                        if (op.isSet(HasGrayOutputIntent))
                            op.set(DeviceCMYKWithGrayIntent);
                        else if (op.isSet(HasRGBOutputIntent))
                            op.set(DeviceCMYKWithRGBIntent);
                    }
                }
            } 
        }
    }

    /**
     * Describes a single unique font entry from the document
     */
    public static final class FontInfo {
        /**
         * type must not be null, because hashCode and equals call methods on it. baseName may be
         * null, and two null base names compare equal.
         */
        private final String baseName;
        private final String type;
        private final boolean cidFont;

        FontInfo(String baseName, boolean cidFont, String type) {
            this.baseName = baseName;
            this.cidFont = cidFont;
            this.type = type;
        }

        /**
         * @return the base name of the font
         */
        public String getBaseName() {
            return baseName;
        }

        /**
         * @return <code>true</code> if the font file is actually contained in the
         * document
         */
        public boolean isEmbedded() {
            // Every type other than exactly "Unembedded" counts as embedded.
            return !"Unembedded".equals(getType());
        }

        /**
         * @return <code>true</code> if the font is composite (Type 0) font
         */
        public boolean isCIDFont() {
            return cidFont;
        }

        /**
         * @return the type of font
         */
        public String getType() {
            return type;
        }

        public int hashCode() {
            return (baseName == null ? 0 : baseName.hashCode()) ^ type.hashCode();
        }
        
        public boolean equals(Object o) {
            if (o instanceof FontInfo) {
                FontInfo other = (FontInfo)o;
                return ((baseName == null && other.getBaseName() == null) || (baseName != null && baseName.equals(other.getBaseName()))) && type.equals(other.getType());
            }
            return false;
        }

        public String toString() {
            return "{"+baseName+": "+(cidFont?"CID ":"Simple ")+type+"}";
        }
    }
}
