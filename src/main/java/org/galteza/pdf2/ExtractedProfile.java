/*
 * Combines a wrapped OutputProfile with its own feature flags: the constructor moves each
 * non-document-level feature set on the wrapped profile into this object, and later queries OR the
 * two objects together. set routes document-level features to the wrapped profile and all others
 * to this object, while clearing and the denied and required flags apply to both. The profile
 * code, output intent details and profile context all come from the wrapped profile; only the font
 * info is held here.
 */
package org.galteza.pdf2;

import java.awt.color.ICC_Profile;
import java.util.Set;

/**
 * Profile wrapping another OutputProfile. Features that can be moved
 * out of the wrapped profile are held by this object instead.
 */
class ExtractedProfile extends OutputProfile {
    private final OutputProfile wrapped;
    /**
     * Returned by getFontInfo in place of the wrapped profile's value; null until assigned.
     */
    Set fontInfo;

    ExtractedProfile(OutputProfile wrapped) {
        super("Extracted");
        this.wrapped = wrapped;

        // If wrapping a profile, we don't want it to show up as
        // incompatible with itself, so we move all possible features
        // into the top object. Since isSet(x) and isDenied(x) will always
        // call both objects anyway, no functionality is lost.
        for (int i=0; i<Feature.ALL.length; i++) {
            Feature feature = Feature.ALL[i];
            // Document-level features stay in the wrapped profile.
            if (wrapped.isSet(feature) && !feature.getDocumentLevel()) {
                wrapped.clear(feature);
                set(feature);
            }
        }
    }

    OutputProfile getWrapped() {
        return wrapped;
    }

    @Override
    public boolean isSet(Feature feature) {
        // A feature counts as set if either object has it.
        return wrapped.isSet(feature) || super.isSet(feature);
    }

    @Override
    public void set(Feature feature) {
        if (feature.getDocumentLevel()) {
            wrapped.set(feature);
        } else {
            super.set(feature);
        }
    }

    @Override
    public void clear(Feature feature) {
        // Cleared on both, because isSet would still report the feature while either side holds
        // it.
        wrapped.clear(feature);
        super.clear(feature);
    }

    @Override
    public void setDenied(Feature feature) {
        // Denied and required flags are written to both objects, and the matching queries OR the
        // two.
        wrapped.setDenied(feature);
        super.setDenied(feature);
    }

    @Override
    public void setRequired(Feature feature) {
        wrapped.setRequired(feature);
        super.setRequired(feature);
    }

    @Override
    public void clearDenied(Feature feature) {
        wrapped.clearDenied(feature);
        super.clearDenied(feature);
    }

    @Override
    public void clearRequired(Feature feature) {
        wrapped.clearRequired(feature);
        super.clearRequired(feature);
    }

    @Override
    public boolean isDenied(Feature feature) {
        return wrapped.isDenied(feature) || super.isDenied(feature);
    }

    @Override
    public boolean isRequired(Feature feature) {
        return wrapped.isRequired(feature) || super.isRequired(feature);
    }

    @Override
    int getProfileCode() {
        return wrapped.getProfileCode();
    }

    @Override
    public ICC_Profile getOutputIntentDestinationProfile(String subtype) {
        return wrapped.getOutputIntentDestinationProfile(subtype);
    }

    @Override
    public String getOutputConditionIdentifier(String subtype) {
        return wrapped.getOutputConditionIdentifier(subtype);
    }

    @Override
    public String getOutputCondition(String subtype) {
        return wrapped.getOutputCondition(subtype);
    }

    @Override
    public String getOutputIntentInfo(String subtype) {
        return wrapped.getOutputIntentInfo(subtype);
    }

    @Override
    public String getOutputConditionRegistry(String subtype) {
        return wrapped.getOutputConditionRegistry(subtype);
    }

    @Override
    public Set getFontInfo() {
        return fontInfo;
    }

    @Override
    ProfileContext getProfileContext() {
        return wrapped.getProfileContext();
    }

    @Override
    void setProfileContext(ProfileContext context) {
        wrapped.setProfileContext(context);
    }

}
