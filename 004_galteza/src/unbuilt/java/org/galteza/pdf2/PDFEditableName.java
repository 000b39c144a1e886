/*
 * Represents a PDF output-intent dictionary, either wrapping a parsed one or building a new one
 * from a subtype, an identifier, a registry and an optional ICC profile. The builder fills in
 * defaults for sRGB and for a fixed table of registered CMYK conditions, embeds the profile bytes
 * as a stream and records their component count. The accessors decode entries with the same
 * encodings the builder wrote, and the profile is read back lazily into iccProfile.
 * applyOutputIntents calls applyProfileFeatures on each intent in an array, then counts all
 * intents and the distinct embedded profiles.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

// An OutputIntent dictionary
class PDFEditableName extends PdfDictionary {
    /**
     * Holds the profile passed to the builder, or the one parsed from the embedded stream on the
     * first call to getDestOutputProfile.
     */
    private        ICC_Profile iccProfile;
    /**
     * Index i here matches index i in conditionDescriptions, so the two arrays must keep the same
     * length and order.
     */
    private final static String[] conditionIdentifiers = new String[] {
                                                    "CGATS TR 001", 
                                                    "FOGRA27",
                                                    "FOGRA28",
                                                    "FOGRA29",
                                                    "FOGRA30",
                                                    "IFRA22",
                                                    "IFRA28" };
    /**
     * Gives the default OutputCondition text for each registered identifier, used only when the
     * caller passes no condition.
     */
    private final static String[] conditionDescriptions = new String[] {
                                                    "SWOP (Publication) printing in USA.",
                                                    "Offset printing, according to ISO/DIS 12647-2:2003, OFCOM,  paper type 1 or 2 = coated art, 115 g/m2, screen ruling 60 cm-1, positive-acting plates.",
                                                    "Offset printing according to ISO/DIS 12647-2:2003, OFCOM,  paper type 3 = low weight coated web offset, 60 g/m2, screen ruling 60 cm-1, positive-acting plates.",
                                                    "Offset printing according to ISO/DIS 12647-2:2003, OFCOM,  paper type 4 = white, uncoated, 120 g/m2, screen ruling 60 cm-1, positive-acting plates.",
                                                    "Offset printing according to ISO/DIS 12647-2:2003, OFCOM,  paper type 5 = slightly yellowish, uncoated, 120 g/m2, screen ruling 60 cm-1, positive-acting plates.",
                                                    "Coldset offset printing, computer to plate (tone value increase of 22%), newsprint, screen ruling 40 lines per cm. Documentation source: see ISO 12647-3.",
                                                    "ISO 12647-3:1998+, Coldset offset printing, contact exposed negative acting plates (tone value increase of 28%), newsprint, screen ruling 40 lines per cm. Documentation source: see ISO 12647-3."
    };


    PDFEditableName(PdfDictionary dictionary) {
        super(dictionary, "OutputIntent");
    }

    PDFEditableName() {
        super("OutputIntent");
    }

    /**
     * Subtype is required and the identifier may come from the profile; a profile is needed unless
     * the identifier is sRGB or a registered condition under the color.org registry.
     */
    PDFEditableName(String subtype, String identifier, String condition, String registryName, String info, ICC_Profile profile) throws Exception {
        super("OutputIntent");
        this.iccProfile = profile;

        if (subtype==null)
            throw new IllegalArgumentException("Type is null");

        int components = 0; // Set to non-zero if we already know the number of output components
        if (identifier==null && profile!=null) { // read the identifier directly from the profile
            byte[] header = profile.getData(0x64657363);
            // The byte at index 11 is read as an unsigned length and the text starts at offset 12,
            // so a length of 4 needs at least 17 bytes.
            if (header!=null && (header[11]&0xFF)+0xC<header.length) {
                try {
                    identifier = new String(header, 0xC, header[11]&0xFF, "US-ASCII");
                } catch (IOException e) {
                    throw new RuntimeException(e); // won't happen
                }
            }

        }
        if (identifier==null)
            throw new IllegalArgumentException("Identifier is null");
        // Any capitalisation of sRGB is accepted and stored as exactly "sRGB"; a missing registry,
        // info or profile is filled from built-in sRGB values.
        if ("sRGB".equalsIgnoreCase(identifier)) {
            identifier = "sRGB";
            if (registryName==null)
                registryName = "http://www.color.org";
            if (info==null)
                info = "sRGB iEC61966-2.1";
            if (profile==null)
                profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
        }
        else if ("http://www.color.org".equals(registryName)) {
            // Registered conditions get their standard description and are known to be CMYK
            for (int i=0;i<conditionIdentifiers.length;i++) {
                // For example "FOGRA29" with no condition takes the text at index 3 and components
                // 4, which lets it pass the profile check below without a profile.
                if (conditionIdentifiers[i].equals(identifier)) {
                    if (condition==null)
                        condition = conditionDescriptions[i];
                    components = 4; // they're CMYK
                    break;
                }
            }
        }

        // Figure out the number of components
        if (profile!=null)
            components = profile.getNumComponents();
        else if (components==0)
            throw new IllegalArgumentException("Non-standard identifier \""+identifier+"\" requires a profile");

        // OK, build the actual dictionary
        setEntry("S", PDFBoolean.of(subtype));
        // The identifier is always written, but the entries after it only when non-null, which is
        // why the getters below test hasEntry first.
        setEntry("OutputConditionIdentifier", new PDFString(identifier, TextEncoding.PDF_2));
        if (registryName!=null)
            setEntry("RegistryName", new PDFString(registryName, TextEncoding.PDF_2));
        if (condition!=null) // condition uses the UCS encoding
            setEntry("OutputCondition", new PDFString(condition, TextEncoding.UCS));
        if (info!=null)
            setEntry("Info", new PDFString(info, TextEncoding.PDF_2));
        // The profile bytes go into a stream bound to nulldict, which becomes DestOutputProfile
        // with N set to the component count, e.g. 3 for the sRGB default.
        if (profile!=null) {
            PDFNull nulldict = new PDFNull();
            TempCacheStream stream = new TempCacheStream(nulldict);
            try {
                stream.write(profile.getData());
                stream.complete();
            } finally {
                // Closing in finally releases the stream even if write or complete throws.
                stream.close();
            }
            // components comes from the profile here, because a non-null profile overrides the
            // table's value of 4.
            nulldict.setEntry("N", PDFNumber.of(components));
            setEntry("DestOutputProfile", nulldict);
        }
    }
    
    String getOutputConditionIdentifier() {
        return (getEntry("OutputConditionIdentifier")).decode(TextEncoding.PDF_2);
    }

    String getOutputCondition() throws Exception {
        return hasEntry("OutputCondition") ? (getEntry("OutputCondition")).decode(TextEncoding.UCS) : null;
    }

    String getRegistryName() throws Exception {
        return hasEntry("RegistryName") ? (getEntry("RegistryName")).decode(TextEncoding.PDF_2) : null;
    }

    String getInfo() throws Exception {
        return hasEntry("Info") ? (getEntry("Info")).decode(TextEncoding.PDF_2) : null;
    }

    /**
     * Synchronized so the embedded stream is parsed and cached once; returns null when there is
     * neither a cached profile nor a DestOutputProfile entry.
     */
    synchronized ICC_Profile getDestOutputProfile() {
        if (iccProfile==null && hasEntry("DestOutputProfile")) {
            InputStream in = null;
            try {
                in = getStreamEntry("DestOutputProfile").getInputStream();
                iccProfile = ICC_Profile.getInstance(in);
            } catch (Throwable e) {
                // On failure iccProfile stays null, so a later call tries to read the profile
                // again.
                throw PDFObject.error("IOException reading profile", e);
            } finally {
                try { if (in!=null) in.close(); } catch (IOException e){} // Don't care
            }
        }
        return iccProfile;
    }

    @Override
    public String toString() {
        // Calling getDestOutputProfile here may parse and cache the embedded profile.
        return "["+getOutputConditionIdentifier()+": "+getDestOutputProfile()+"]";
    }

    int getNumComponents() throws Exception {
        ICC_Profile profile = getDestOutputProfile();
        // With no profile the count defaults to 4, the same CMYK assumption the builder makes for
        // registered conditions.
        return (profile==null) ? 4 : profile.getNumComponents();
    }

    /**
     * Extract various facts about the validity of ICC_Profiles from a parsed intent dictionary
     */
    private boolean applyProfileFeatures(OutputProfile feat) throws Exception {
        // Set when the profile can't be read; the false result keeps this intent out of the
        // distinct-profile count in applyOutputIntents.
        boolean disabledCMM = false;

        // Only these three subtypes set a feature; any other S value sets none.
        String s = getName("S").getValue();
        if (s.equals("GTS_PDFX")) {
            feat.set(OutputProfile.Feature.HasOutputIntentGTS_PDFX);
        } else if (s.equals("GTS_PDFA1")) {
            feat.set(OutputProfile.Feature.HasOutputIntentGTS_PDFA1);
        } else if (s.equals("GTS_PDFA")) {
            feat.set(OutputProfile.Feature.HasOutputIntentGTS_PDFA);
        }

        if (hasEntry("DestOutputProfile")) {
            try {
                // A component count of 1, 3 or 4 maps to gray, RGB or CMYK; any other count, such
                // as 2, marks the intent unknown.
                int comps = getNumComponents();
                if (comps==1) {
                    feat.set(OutputProfile.Feature.HasGrayOutputIntent);
                } else if (comps==3) {
                    feat.set(OutputProfile.Feature.HasRGBOutputIntent);
                } else if (comps==4) {
                    feat.set(OutputProfile.Feature.HasCMYKOutputIntent);
                } else {
                    feat.set(OutputProfile.Feature.HasUnknownOutputIntent);
                }
            } catch (Exception e) {
                // A failure to read or parse the profile flags it as invalid instead of passing
                // the exception on.
                feat.set(OutputProfile.Feature.InvalidColorProfile);
                disabledCMM = true;
            }
            // Runs only when the profile was parsed and cached.
            if (iccProfile!=null)
                PDFDate.applyIccProfile(feat, iccProfile, true);
        } else {
            if (hasEntry("DestOutputProfileRef")) {
                feat.set(OutputProfile.Feature.HasReferenceOutputIntent);
            } else {
                feat.set(OutputProfile.Feature.HasUnembeddedOutputIntent);
            }
        }

        // A missing registry or any value other than the exact color.org string counts as unknown,
        // and gets a second flag when there is also no embedded profile.
        if (!hasEntry("RegistryName") || !getEntry("RegistryName").decode(TextEncoding.PDF_2).equals("http://www.color.org")) {
            feat.set(OutputProfile.Feature.UnknownOutputIntentRegistry);
            if (!hasEntry("DestOutputProfile")) {
                feat.set(OutputProfile.Feature.UnknownOutputIntentRegistryWithoutProfile);
            }
        }
        
        Collection colorFeatures = Arrays.asList(new OutputProfile.Feature[] {
                            OutputProfile.Feature.ColorSpaceDeviceGray,
                            OutputProfile.Feature.ColorSpaceDeviceRGB,
                            OutputProfile.Feature.ColorSpaceDeviceCMYK,
                            OutputProfile.Feature.AltColorSpaceDeviceGray,
                            OutputProfile.Feature.AltColorSpaceDeviceRGB,
                            OutputProfile.Feature.AltColorSpaceDeviceCMYK,
                            OutputProfile.Feature.AnnotationColorDeviceGray,
                            OutputProfile.Feature.AnnotationColorDeviceRGB,
                            OutputProfile.Feature.AnnotationColorDeviceCMYK });

        // Walks Feature.ALL so the adjustments run in the global feature order, but only for the
        // nine listed colour features that are already set.
        for (int i=0;i<OutputProfile.Feature.ALL.length;i++) {
            OutputProfile.Feature f = OutputProfile.Feature.ALL[i];
            if (feat.isSet(f) && colorFeatures.contains(f)) { // These features require special adjustment
                f.apply(feat);
            }
        }
        
        return !disabledCMM;
    }

    static void applyOutputIntents(OutputProfile feat, PDFArray intents) throws Exception {
        // These calls come before the empty check, so they run even when there are no intents.
        feat.checkFeature(OutputProfile.Feature.HasOutputIntent);
        feat.checkFeature(OutputProfile.Feature.HasMultipleOutputIntents);
        feat.checkFeature(OutputProfile.Feature.HasMultipleDifferentOutputIntents);
        feat.checkFeature(OutputProfile.Feature.HasOutputIntentGTS_PDFX);
        feat.checkFeature(OutputProfile.Feature.HasOutputIntentGTS_PDFA1);
        feat.checkFeature(OutputProfile.Feature.HasOutputIntentGTS_PDFA);
        feat.checkFeature(OutputProfile.Feature.HasRGBOutputIntent);
        feat.checkFeature(OutputProfile.Feature.HasGrayOutputIntent);
        feat.checkFeature(OutputProfile.Feature.HasCMYKOutputIntent);
        feat.checkFeature(OutputProfile.Feature.HasUnknownOutputIntent);
        if (intents==null || intents.isEmpty())
            return;

        feat.set(OutputProfile.Feature.HasOutputIntent);
        // Holds one key per readable intent: its profile bytes wrapped in a ByteBuffer, which
        // compares by content, or null when it has no profile. Two intents with identical profile
        // bytes give one key, so HasMultipleOutputIntents is set but
        // HasMultipleDifferentOutputIntents is not.
        Set seen = new HashSet();
        for (int i=0;i<intents.size();i++) {
            PDFEditableName intent = intents.getEditableName(i);
            if (intent.applyProfileFeatures(feat)) {
                ICC_Profile profile = intent.getDestOutputProfile();
                seen.add(profile==null ? null : ByteBuffer.wrap(profile.getData()));
            }
        }
        // Counts every intent, including those whose profile failed, while seen holds only those
        // that passed.
        if (intents.size() > 1)
            feat.set(OutputProfile.Feature.HasMultipleOutputIntents);
        if (seen.size() > 1)
            feat.set(OutputProfile.Feature.HasMultipleDifferentOutputIntents);
    }

}
