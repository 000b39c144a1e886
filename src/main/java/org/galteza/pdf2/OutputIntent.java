/*
 * Builds and reads the OutputIntent dictionaries of PDF/A and PDF/X files and reports what they
 * imply to an OutputProfile. The six-argument constructor fills the dictionary and embeds an ICC
 * profile as a stream when one is given. getDestProfile parses that embedded profile lazily and
 * caches it in destProfile, and getColorComponentCount, toString and the feature code all rely on
 * it. applyOutputIntentFeatures first clears every intent-related feature, then runs
 * applyIntentFeatures on each intent in the array and compares their profiles to flag several or
 * differing intents.
 */
package org.galteza.pdf2;

import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Class representing an Output Intent, as used by
 * PDF documents under PDF/A or PDF/X.
 *
 */
class OutputIntent extends PDFDictionary {
    /**
     * Set directly by the building constructor, or filled from the embedded stream on the first
     * getDestProfile call.
     */
    private ICC_Profile destProfile; // Cache calculation with getDestProfile()
   
    OutputIntent(PDFDictionary dict) {
        super(dict,"OutputIntent");
    }

    OutputIntent() {
        super("OutputIntent");
    }
    
    OutputIntent(String type, String identifier, String condition, String registryName, String info, ICC_Profile profile) {
        super("OutputIntent");
        destProfile = profile;
        int ncomponents = 0;
        if (type==null)
            throw new IllegalArgumentException("Type is null");
        if (identifier==null)
            throw new IllegalArgumentException("Identifier is null");
        // Known identifiers are recognized only for the color.org registry. A match implies four
        // components and fills a missing condition from the entry at the same index in
        // KNOWN_CONDITIONS. Example: "FOGRA27" with no condition takes the second condition text.
        if ("http://www.color.org".equals(registryName)) {
            for (int i=0;i<KNOWN_IDENTIFIERS.length;i++) {
                if (KNOWN_IDENTIFIERS[i].equals(identifier)) {
                    ncomponents = 4;
                    if (condition==null)
                        condition = KNOWN_CONDITIONS[i];
                    break;
                }
            }
        }
        if (profile!=null) {
            // An embedded profile's own component count overrides the four implied by a known
            // identifier.
            ncomponents = profile.getNumComponents();
        } else if (ncomponents==0) {
            // Without a profile and without a recognized identifier, the component count can't be
            // known.
            throw new IllegalArgumentException("Non-standard identifier requires a profile");
        }
        put("S", new PDFName(type));
        put("OutputConditionIdentifier", new PDFString(identifier, TextEncoding.PDF_2));
        if (registryName!=null)
            put("RegistryName", new PDFString(registryName, TextEncoding.PDF_2));
        // OutputCondition is encoded as UCS and the other strings as PDF_2; each getter decodes
        // with the same encoding.
        if (condition!=null)
            put("OutputCondition", new PDFString(condition, TextEncoding.UCS));
        if (info!=null)
            put("Info", new PDFString(info, TextEncoding.PDF_2));
        if (profile != null) {
            PDFStream dest = new PDFStream();
            PDFStreamWriter writer = new PDFStreamWriter(dest);
            try {
                writer.writeBytes(profile.getData());
            } finally {
                writer.finish();
            }
            // N records the profile's component count on the embedded stream dictionary.
            dest.getDict().put("N", PDFNumber.valueOf(ncomponents));
            put("DestOutputProfile", dest);
        }
    }

    String getOutputConditionIdentifier() {
        return getString("OutputConditionIdentifier").decode(TextEncoding.PDF_2);
    }

    String getOutputCondition() {
        return containsKey("OutputCondition") ? getString("OutputCondition").decode(TextEncoding.UCS) : null;
    }

    String getRegistryName() {
        return containsKey("RegistryName") ? getString("RegistryName").decode(TextEncoding.PDF_2) : null;
    }

    String getInfo() {
        return containsKey("Info") ? getString("Info").decode(TextEncoding.PDF_2) : null;
    }

    synchronized ICC_Profile getDestProfile() {
        // A successful parse happens at most once. With no DestOutputProfile entry the field stays
        // null and each call returns null.
        if (destProfile == null && containsKey("DestOutputProfile")) {
            InputStream in = null;
            try {
                in = getStream("DestOutputProfile").getDecodedStream();
                destProfile = ICC_Profile.getInstance(in);
            } catch (Exception e) {
                // Any read or parse failure surfaces as the wrapped exception, so callers such as
                // applyIntentFeatures can catch it.
                throw PDFObject.wrapExceptionWithMessage("IOException reading profile", e);
            } finally {
                // Errors while closing are ignored; the profile is already parsed or the earlier
                // exception is already propagating.
                try {
                    if (in!=null)
                        in.close();
                } catch (IOException e) {
                }
            }
        }
        return destProfile;
    }
    
    @Override
    public String toString() {
        return "["+getOutputConditionIdentifier()+": "+getDestProfile()+"]";
    }

    // Number of components in the DestOutputProfile, or 4 if unspecified
    int getColorComponentCount() {
        ICC_Profile profile = getDestProfile();
        // A missing profile counts as 4, the same component count the constructor assumes for
        // known identifiers.
        return profile == null ? 4 : profile.getNumComponents();
    }

    private boolean applyIntentFeatures(OutputProfile features) {
        boolean ok = true;
        // Only the three listed S values set a type feature; any other type sets none.
        final String type = getName("S").getName();
        if (type.equals("GTS_PDFX"))
           features.set(OutputProfile.Feature.HasOutputIntentGTS_PDFX);
        else if (type.equals("GTS_PDFA1"))
           features.set(OutputProfile.Feature.HasOutputIntentGTS_PDFA1);
        else if (type.equals("GTS_PDFA"))
           features.set(OutputProfile.Feature.HasOutputIntentGTS_PDFA);

        if (containsKey("DestOutputProfile")) {
            try {
                // Example: a 3-component profile sets HasRGBOutputIntent, while 2 or 5 components
                // give HasUnknownOutputIntent.
                int ncomps = getColorComponentCount();
                if (ncomps==1)
                    features.set(OutputProfile.Feature.HasGrayOutputIntent);
                else if (ncomps==3)
                    features.set(OutputProfile.Feature.HasRGBOutputIntent);
                else if (ncomps==4)
                    features.set(OutputProfile.Feature.HasCMYKOutputIntent);
                else
                    features.set(OutputProfile.Feature.HasUnknownOutputIntent);
            } catch (Exception e) {
                // A profile that can't be read marks the profile invalid and makes this return
                // false, so the caller leaves this intent out of the profile comparison.
                features.set(OutputProfile.Feature.InvalidColorProfile);
                ok = false;
            }
            // Uses the field filled by the lookup above; when that lookup failed before assigning
            // it, the profile features are skipped.
            if (destProfile!=null) {
                PDFColorSpace.setProfileFeatures(features, destProfile, true);
            }
        } else if (containsKey("DestOutputProfileRef")) {
            features.set(OutputProfile.Feature.HasReferenceOutputIntent);
        } else {
            features.set(OutputProfile.Feature.HasUnembeddedOutputIntent);
        }

        // A missing RegistryName counts as unknown, the same as any registry other than color.org.
        if (!containsKey("RegistryName") || !getString("RegistryName").decode(TextEncoding.PDF_2).equals("http://www.color.org")) {
            features.set(OutputProfile.Feature.UnknownOutputIntentRegistry);
            if (!containsKey("DestOutputProfile")) {
                features.set(OutputProfile.Feature.UnknownOutputIntentRegistryWithoutProfile);
            }
        }

        // Device color features that are set get re-evaluated now the output intent is known
        Collection<OutputProfile.Feature> allowedWithoutRGB = Arrays.asList(
               OutputProfile.Feature.ColorSpaceDeviceGray,
               OutputProfile.Feature.ColorSpaceDeviceRGB,
               OutputProfile.Feature.ColorSpaceDeviceCMYK,
               OutputProfile.Feature.AltColorSpaceDeviceGray,
               OutputProfile.Feature.AltColorSpaceDeviceRGB,
               OutputProfile.Feature.AltColorSpaceDeviceCMYK,
               OutputProfile.Feature.AnnotationDeviceGrayColor,
               OutputProfile.Feature.AnnotationDeviceRGBColor,
               OutputProfile.Feature.AnnotationDeviceCMYKColor
        );
        // onSet runs again only for the listed device color features that are already set, so each
        // one reacts to the intent just recorded.
        for (int i=0;i<OutputProfile.Feature.ALL.length;i++) {
            OutputProfile.Feature feature = OutputProfile.Feature.ALL[i];
            if (features.isSet(feature) && allowedWithoutRGB.contains(feature))
                feature.onSet(features);
        }

        return ok;
    }

    static void applyOutputIntentFeatures(OutputProfile features, PDFArray inarray) {
        // Clearing first means each call reflects only the array passed in; a null or empty array
        // leaves all these features cleared.
        features.clear(OutputProfile.Feature.HasOutputIntent);
        features.clear(OutputProfile.Feature.HasMultipleOutputIntents);
        features.clear(OutputProfile.Feature.HasMultipleDifferentOutputIntents);
        features.clear(OutputProfile.Feature.HasOutputIntentGTS_PDFX);
        features.clear(OutputProfile.Feature.HasOutputIntentGTS_PDFA1);
        features.clear(OutputProfile.Feature.HasOutputIntentGTS_PDFA);
        features.clear(OutputProfile.Feature.HasRGBOutputIntent);
        features.clear(OutputProfile.Feature.HasGrayOutputIntent);
        features.clear(OutputProfile.Feature.HasCMYKOutputIntent);
        features.clear(OutputProfile.Feature.HasUnknownOutputIntent);
        features.clear(OutputProfile.Feature.InvalidColorProfile);
        features.clear(OutputProfile.Feature.UnknownOutputIntentRegistry);
        features.clear(OutputProfile.Feature.UnknownOutputIntentRegistryWithoutProfile);
        features.clear(OutputProfile.Feature.HasReferenceOutputIntent);
        features.clear(OutputProfile.Feature.HasUnembeddedOutputIntent);

        if (inarray==null || inarray.size()==0)
            return;

        features.set(OutputProfile.Feature.HasOutputIntent);
        Set<ByteBuffer> profiles = new HashSet<ByteBuffer>();
        for (int i=0;i<inarray.size();i++) {
            // Every element must be an OutputIntent, or the cast throws.
            OutputIntent i1 = (OutputIntent)inarray.get(i);
            // Profiles are compared by their data. An intent with no embedded profile adds null,
            // which takes part in the distinct-profile count like any other value.
            if (i1.applyIntentFeatures(features)) {
                ICC_Profile profile = i1.getDestProfile();
                // ByteBuffer equality compares contents, so two intents that embed identical bytes
                // count once. Example: three intents, two with the same profile and one with
                // another, leave two entries and set HasMultipleDifferentOutputIntents.
                profiles.add(profile==null ? null : ByteBuffer.wrap(profile.getData()));
            }
        }
        // This counts all intents, including ones whose profile failed, while the distinct check
        // below counts only profiles that were read.
        if (inarray.size()>1)
            features.set(OutputProfile.Feature.HasMultipleOutputIntents);
        if (profiles.size()>1)
            features.set(OutputProfile.Feature.HasMultipleDifferentOutputIntents);
    }

    /**
     * Matched by index with KNOWN_CONDITIONS, so both arrays must keep the same order and length.
     */
    private static final String[] KNOWN_IDENTIFIERS = new String[] {
        "CGATS TR 001",
        "FOGRA27",
        "FOGRA28",
        "FOGRA29",
        "FOGRA30",
        "IFRA22",
        "IFRA28",
    };
    private static final String[] KNOWN_CONDITIONS = new String[] {
        "SWOP (Publication) printing in USA.",
        "Offset printing, according to ISO/DIS 12647-2:2003, OFCOM,  paper type 1 or 2 = coated art, 115 g/m2, screen ruling 60 cm-1, positive-acting plates.",
        "Offset printing according to ISO/DIS 12647-2:2003, OFCOM,  paper type 3 = low weight coated web offset, 60 g/m2, screen ruling 60 cm-1, positive-acting plates.",
        "Offset printing according to ISO/DIS 12647-2:2003, OFCOM,  paper type 4 = white, uncoated, 120 g/m2, screen ruling 60 cm-1, positive-acting plates.",
        "Offset printing according to ISO/DIS 12647-2:2003, OFCOM,  paper type 5 = slightly yellowish, uncoated, 120 g/m2, screen ruling 60 cm-1, positive-acting plates.",
        "Coldset offset printing, computer to plate (tone value increase of 22%), newsprint, screen ruling 40 lines per cm. Documentation source: see ISO 12647-3.",
        "ISO 12647-3:1998+, Coldset offset printing, contact exposed negative acting plates (tone value increase of 28%), newsprint, screen ruling 40 lines per cm. Documentation source: see ISO 12647-3.",
    };
}
