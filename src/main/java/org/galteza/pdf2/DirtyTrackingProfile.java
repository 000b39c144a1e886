package org.galteza.pdf2;

/*
 * An OutputProfile that records in a shared flag whenever set() is called
 */
class DirtyTrackingProfile extends OutputProfile {
        
    final boolean[] dirty;  // Element 0 is set to true when set() is called
    final XMLProfileSupport owner;
    
    DirtyTrackingProfile(XMLProfileSupport owner,String name,Feature[] all,Feature[] def,boolean[] dirty) {
        super(name,all,def);
        this.owner = owner;
        this.dirty = dirty;
    }
    
    @Override
    public void set(Feature feature) {
        // Only the flag is set, and the feature is not passed on. The array may be shared, so one
        // flag can cover several profiles.
        dirty[0] = true;
    }
}
