package org.galteza.pdf2;

import java.util.Arrays;

/**
 * Thrown when a document is written with a required {@link OutputProfile} that it
 * does not meet, and the features that break the profile could not be removed or
 * added automatically.
 * @see PDF#setOutputProfile
 */
public class ProfileComplianceException extends IllegalStateException {

    private final OutputProfile profile;
    private final OutputProfile.Feature[] features;

    ProfileComplianceException(OutputProfile profile, OutputProfile.Feature[] features) {
        super("Document does not meet the profile \""+profile.getProfileName()+"\": "+Arrays.asList(features));
        this.profile = profile;
        this.features = features;
    }

    /**
     * Return the OutputProfile the document failed to meet
     */
    public OutputProfile getProfile() {
        return profile;
    }

    /**
     * Return the Features that make the document incompatible with the profile
     */
    public OutputProfile.Feature[] getFeatures() {
        return features.clone();
    }
}
