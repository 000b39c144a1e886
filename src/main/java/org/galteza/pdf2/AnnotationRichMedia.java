/*
 * Builds a PDF RichMedia annotation, filing embedded files under a RichMediaContent dictionary (an
 * Assets dictionary's Names array and a Configurations array) and settings under a
 * RichMediaSettings dictionary with Activation and Deactivation entries. The setEmbeddedFile
 * method ties these together. It creates a configuration, puts an instance that points at the file
 * into it, appends the file to the asset list and the configuration to the configuration list,
 * then points the activation at that configuration and sets both conditions. The nested
 * PDFDictionary subclasses wrap each sub-dictionary. When a getter finds a plain PDFDictionary, it
 * wraps it in the typed subclass and writes the wrapper back, so later reads see the same object.
 * The list views map list indexes onto PDFArray entries, and the asset views use two array slots
 * per list entry.
 */
package org.galteza.pdf2;

import java.util.AbstractList;
import java.util.List;

public class AnnotationRichMedia extends PDFAnnotation {

    /**
     * Wraps an existing dictionary instead of starting a new annotation.
     */
    AnnotationRichMedia(PDFDictionary dictionary) {
        super(dictionary);
    }

    /**
     * Passes "RichMedia" to the PDFAnnotation constructor for a new, empty annotation.
     */
    public AnnotationRichMedia() {
        super("RichMedia");
    }

    /**
     * A convenience method to create a rich media annotation that has only a single
     * configuration, with the file embedded, and activated according to the specified conditions
     * 
     * @param embeddedFile the file to embed
     * @param configType a valid configuration type, see {@link RichMediaConfiguration}
     * @param activationCondition a valid activation condition, see {@link RichMediaActivation}
     * @param deactivationCondition a valid activation condition, see {@link RichMediaDeactivation}
     */
    public void setEmbeddedFile(EmbeddedFile embeddedFile, String configType, String activationCondition, String deactivationCondition) {
        // The constructor throws IllegalArgumentException for any type other than 3D, Flash, Sound
        // or Video, so a bad type fails before the annotation is changed.
        RichMediaConfiguration configuration = new RichMediaConfiguration(configType);
        // Creates RichMediaContent and its Assets dictionary on first use.
        List assets = getAssetList();

        // Only Flash instances get a Params dictionary. Its binding is Background, which the
        // RichMediaParams constructor already sets, so setBinding here only restates that value.
        if(RichMediaConfiguration.FLASH.equals(configType)) {
            RichMediaParams params = new RichMediaParams();
            params.setBinding(RichMediaParams.BACKGROUND);
            configuration.getInstances().add(new RichMediaInstance(embeddedFile, params));
            // AbstractList.add(Object) calls add(size(), e), which appends a name/file pair at the
            // end of Names. Adding the same file twice gives two pairs, because nothing checks for
            // duplicates.
            assets.add(embeddedFile);
        } else {
            configuration.getInstances().add(new RichMediaInstance(embeddedFile));
            assets.add(embeddedFile);
        }

        // The configuration view ignores the index and always appends, so each call adds another
        // configuration alongside any existing ones.
        getConfigurationList().add(configuration);

        // Configure activation to use the saved configuration and deactivate when necessary
        RichMediaActivation activation = getActivation();
        // Only XA, PO or PV pass; anything else throws IllegalArgumentException. That check runs
        // after the asset and configuration have already been added.
        activation.setCondition(activationCondition);
        // The activation holds the same configuration object that was just appended to the
        // Configurations array.
        activation.setConfiguration(configuration);

        // Only XD, PC or PI pass; anything else throws IllegalArgumentException. At that point the
        // activation is already set.
        getDeactivation().setCondition(deactivationCondition);
    }

    /**
     * Returns a new view on each call, but every view works on the same Names array, so changes
     * through one show in all.
     */
    private List getAssetList() {
        PDFDictionary richMediaContent = getOrCreateDictionary("RichMediaContent");
        richMediaContent.makeReferenceable();

        PDFDictionary assetDict = richMediaContent.getOrCreateDictionary("Assets");
        assetDict.makeReferenceable();
        final PDFArray names = assetDict.getOrCreateArray("Names",2);
        
        /* 
         * The returned list is a view over the "Names" array, which holds
         * name/file pairs; each list entry spans two array entries.
         */
        return new AbstractList() {
            // List index i maps to array slots 2i (name) and 2i+1 (file). For example, add(1, f)
            // inserts the name at slot 2 and the file at slot 3, shifting any later pairs along by
            // two.
            public void add(int index, Object value) {
                if(!(value instanceof EmbeddedFile)) throw new IllegalArgumentException("Only EmbeddedFiles may be added to asset lists");
                EmbeddedFile asset = (EmbeddedFile)value;
                // The name string is copied from the file when it is inserted.
                String fileName = asset.getName();
                index *= 2;
                names.insert(index++,new PDFString(fileName,TextEncoding.UCS));
                names.insert(index,asset);
            }
            
            // get(0) reads slot 1 and get(2) reads slot 5. A plain dictionary found there is
            // wrapped as an EmbeddedFile and stored back in place.
            public Object get(int index) {
                index *= 2;
                PDFDictionary asset = names.getDictionary(index+1);
                if(!(asset instanceof EmbeddedFile)) {
                    asset = new EmbeddedFile(asset);
                    names.set(index+1,asset);
                }
                return asset;
            }
            
            public Object set(int index, Object element) {
                if(!(element instanceof EmbeddedFile)) throw new IllegalArgumentException("Only EmbeddedFiles may be added to asset lists");
                EmbeddedFile asset = (EmbeddedFile)element;
                String fileName = asset.getName();
                index *= 2;
                // For example, with 4 slots (2 pairs), set(2, f) gives index 4 >= 4, so it calls
                // add(2, f), since index/2 recovers the list position, and returns null because
                // nothing was replaced.
                if(index>=names.size()) { // Past the end, so add instead
                    this.add(index/2, element);
                    return null;
                } else {
                    // Both the name and the file slot are overwritten. The value returned is the
                    // previous raw file slot, not wrapped as an EmbeddedFile.
                    names.set(index++, new PDFString(fileName,TextEncoding.UCS));
                    PDFObject oldAsset = names.get(index);
                    names.set(index,asset);
                    return oldAsset;
                }
            }
            
            public Object remove(int index) {
                index *= 2;
                // Removing the name first shifts the file down into the same index, so the second
                // remove at that index takes the file and returns it.
                names.remove(index); // String
                return names.remove(index); // Asset
            }
            
            public int size() {
                // Integer division, so an odd-length array such as 5 slots reports 2 entries and
                // the trailing slot is never reached.
                return names.size() / 2;
            }
        };
    }

    /**
     * Unlike the asset list, this view is one-to-one: list index i is array slot i.
     */
    private List getConfigurationList() {
        PDFDictionary richMediaContentDict = getOrCreateDictionary("RichMediaContent");
        richMediaContentDict.makeReferenceable();

        final PDFArray configurations = richMediaContentDict.getOrCreateArray("Configurations",1);
        configurations.makeReferenceable();
        
        return new AbstractList() {
            // The index argument is ignored, so insertion always appends whatever position the
            // caller asks for.
            public void add(int index, Object element) {
                if(!(element instanceof RichMediaConfiguration)) throw new IllegalArgumentException("Only AnnotationRichMedia.Configurations may be added to configuration lists");
                configurations.add((PDFObject)element);
            }
            
            // Wraps a plain dictionary found at index as a RichMediaConfiguration and writes it
            // back, so repeated get calls return the same wrapper.
            public Object get(int index) {
                PDFDictionary configuration = configurations.getDictionary(index);
                if(!(configuration instanceof RichMediaConfiguration)) {
                    configuration = new RichMediaConfiguration(configuration);
                    configurations.set(index,configuration);
                }
                return configuration;
            }
            
            // Type-checked like add. Returns whatever PDFArray.set returns for the replaced slot.
            public Object set(int index, Object element) {
                if(!(element instanceof RichMediaConfiguration)) throw new IllegalArgumentException("Only AnnotationRichMedia.Configurations may be added to configuration lists");
                return configurations.set(index,(PDFObject)element);
            }
            
            public Object remove(int index) {
                return configurations.remove(index);
            }
            
            public int size() {
                return configurations.size();
            }
        };
    }

    /**
     * Creates a default activation (Condition XA plus a default Presentation) when
     * RichMediaSettings has none. If a plain dictionary is there, it is wrapped, and either way
     * the result is stored back into RichMediaSettings.
     */
    private RichMediaActivation getActivation() {
        PDFDictionary richMediaSettings = getOrCreateDictionary("RichMediaSettings");
        PDFDictionary activation = richMediaSettings.getDictionary("Activation");
        if(activation == null) {
            activation = new RichMediaActivation();
            richMediaSettings.put("Activation", activation);
        }
        if(!(activation instanceof RichMediaActivation)) {
            activation = new RichMediaActivation(activation);
            richMediaSettings.put("Activation", activation);
        }
        return (RichMediaActivation)activation;
    }

    private RichMediaDeactivation getDeactivation() {
        PDFDictionary richMediaSettings = getOrCreateDictionary("RichMediaSettings");
        PDFDictionary deactivation = richMediaSettings.getDictionary("Deactivation");
        if(deactivation == null) {
            deactivation = new RichMediaDeactivation();
            richMediaSettings.put("Deactivation", deactivation);
        }
        if(!(deactivation instanceof RichMediaDeactivation)) {
            deactivation = new RichMediaDeactivation(deactivation);
            richMediaSettings.put("Deactivation", deactivation);
        }
        return (RichMediaDeactivation)deactivation;
    }

    /**
     * Holds the Condition name, which is limited to XA, PO or PV, together with a Configuration
     * and a Presentation.
     */
    private static class RichMediaActivation extends PDFDictionary {

        public static final String XA = "XA";
        public static final String PO = "PO";
        public static final String PV = "PV";
        
        /**
         * Wraps an existing dictionary, passing "RichMediaActivation" to the PDFDictionary
         * constructor.
         */
        RichMediaActivation(PDFDictionary dictionary) {
            super(dictionary,"RichMediaActivation");
        }

        /**
         * New activations start with Condition XA. Calling getPresentation here creates and stores
         * the default Presentation as a side effect.
         */
        public RichMediaActivation() {
            put("Condition", new PDFName(XA));
            getPresentation();
        }

        /**
         * Reports XA when Condition is missing, matching the default written by the no-argument
         * constructor.
         */
        public String getCondition() {
            PDFName n = getName("Condition");
            return (n == null) ? XA : n.getName();
        }

        public void setCondition(String activation) {
            if (XA.equals(activation) || PO.equals(activation) || PV.equals(activation)) {
                put("Condition", new PDFName(activation));
            } else {
                throw new IllegalArgumentException(activation);
            }
        }
        
        /**
         * Wraps a plain Configuration entry in a RichMediaConfiguration and writes it back.
         */
        public RichMediaConfiguration getConfiguration() {
            PDFDictionary configuration = getDictionary("Configuration");
            if(!(configuration instanceof RichMediaConfiguration)) {
                configuration = new RichMediaConfiguration(configuration);
                put("Configuration", configuration);
            }
            return (RichMediaConfiguration) configuration;
        }
        
        public void setConfiguration(RichMediaConfiguration configuration) {
            put("Configuration",configuration);
        }
        
        /**
         * Follows the same create-or-wrap pattern as getActivation: a missing entry gets a new
         * default presentation, and a plain dictionary is wrapped and re-stored.
         */
        public RichMediaPresentation getPresentation() {
            PDFDictionary presentation = getDictionary("Presentation");
            if(presentation == null) {
                presentation = new RichMediaPresentation();
                put("Presentation", presentation);
            }
            if(!(presentation instanceof RichMediaPresentation)) {
                presentation = new RichMediaPresentation(presentation);
                put("Presentation", presentation);
            }
            return (RichMediaPresentation)presentation;
        }
    }
    
    /**
     * A configuration holds a Subtype name and an Instances array of RichMediaInstance entries.
     */
    static class RichMediaConfiguration extends PDFDictionary {

        public static final String THREED = "3D";
        public static final String FLASH = "Flash";
        public static final String SOUND = "Sound";
        public static final String VIDEO = "Video";

        RichMediaConfiguration(PDFDictionary dictionary) {
            super(dictionary,null);
        }

        /**
         * makeReferenceable runs before the check. A null subtype fails every equals test and
         * throws IllegalArgumentException(null).
         */
        public RichMediaConfiguration(String subtype) {
            makeReferenceable();
            if(THREED.equals(subtype) || FLASH.equals(subtype) || SOUND.equals(subtype) || VIDEO.equals(subtype)) {
            } else {
                throw new IllegalArgumentException(subtype);
            }
            put("Subtype", new PDFName(subtype));
        }

        public String getSubtype() {
            return getName("Subtype").getName();
        }

        /**
         * True only when Subtype is exactly "Flash".
         */
        public boolean isFlash() {
            return FLASH.equals(getSubtype()); 
        }
        
        /**
         * Each call builds a new view over the one Instances array created on first use. The add
         * method ignores its index and always appends.
         */
        public List getInstances() {
            final PDFArray instances = getOrCreateArray("Instances",1);
            instances.makeReferenceable();
            
            return new AbstractList() {
                public void add(int index, Object element) {
                    if(!(element instanceof RichMediaInstance)) throw new IllegalArgumentException("Only AnnotationRichMedia.Instance may be added to configuration instance lists");
                    instances.add((PDFObject)element);
                }
                
                public Object get(int index) {
                    // Wraps a plain dictionary at index as a RichMediaInstance and stores it back.
                    PDFDictionary instance = instances.getDictionary(index);
                    if(!(instance instanceof RichMediaInstance)) {
                        instance = new RichMediaInstance(instance);
                        instances.set(index,instance);
                    }
                    return instance;
                }
                
                public Object set(int index, Object element) {
                    if(!(element instanceof RichMediaInstance)) throw new IllegalArgumentException("Only AnnotationRichMedia.Instance may be added to configuration instance lists");
                    return instances.set(index,(PDFObject)element);
                }
                
                public Object remove(int index) {
                    return instances.remove(index);
                }
                
                public int size() {
                    return instances.size();
                }
            };
        }
    }
    
    /**
     * Holds the deactivation Condition name, which is limited to XD, PC or PI.
     */
    private static class RichMediaDeactivation extends PDFDictionary {

        public static final String XD = "XD";
        public static final String PC = "PC";
        public static final String PI = "PI";

        RichMediaDeactivation(PDFDictionary dictionary) {
            super(dictionary,"RichMediaDeactivation");
        }

        /**
         * New deactivations start with Condition XD, which getCondition also reports when the
         * entry is missing.
         */
        public RichMediaDeactivation() {
            put("Condition", new PDFName(XD));
        }

        public String getCondition() {
            PDFName n = getName("Condition");
            return (n == null) ? XD : n.getName();
        }

        public void setCondition(String deactivation) {
            if (XD.equals(deactivation) || PC.equals(deactivation) || PI.equals(deactivation)) {
                put("Condition", new PDFName(deactivation));
            } else {
                throw new IllegalArgumentException(deactivation);
            }
        }
    }

    /**
     * An instance ties an Asset file to optional Params.
     */
    static class RichMediaInstance extends PDFDictionary {
        
        RichMediaInstance(PDFDictionary dictionary) {
            super(dictionary,null);
        }

        public RichMediaInstance(EmbeddedFile asset) {
            makeReferenceable();
            // A null asset throws NullPointerException here, whereas setAsset throws
            // IllegalArgumentException for the same input.
            if(asset==null) throw new NullPointerException();
            
            put("Asset",asset);
        }

        public RichMediaInstance(EmbeddedFile asset, RichMediaParams params) {
            makeReferenceable();
            // Both arguments are required; either one being null throws NullPointerException.
            if(asset==null || params==null) throw new NullPointerException();
            
            put("Asset",asset);
            put("Params",params);
        }
        
        /**
         * Returns null when no Asset entry exists. Otherwise a plain dictionary is wrapped as an
         * EmbeddedFile and written back.
         */
        public EmbeddedFile getAsset() {
            PDFDictionary asset = getDictionary("Asset");
            if(asset!=null && !(asset instanceof EmbeddedFile)) {
                asset = new EmbeddedFile(asset);
                put("Asset", asset);
            }
            return (EmbeddedFile) asset;
        }
        
        public void setAsset(EmbeddedFile asset) {
            if(asset==null) {
                throw new IllegalArgumentException("Asset is required");
            }
            put("Asset",asset);
        }
        
        /**
         * Returns null when there are no Params; otherwise it wraps and re-stores them, as
         * getAsset does.
         */
        public RichMediaParams getParams() {
            PDFDictionary params = getDictionary("Params");
            if(params!=null && !(params instanceof RichMediaParams)) {
                params = new RichMediaParams(params);
                put("Params",params);
            }
            return (RichMediaParams) params;
        }
        
        public void setParams(RichMediaParams params) {
            // Passing null removes the Params entry rather than storing a null value.
            if(params==null) {
                remove("Params");
            } else {
                put("Params", params);
            }
        }

    }
    
    /**
     * Params store a Binding name, limited to None, Foreground, Background or Material, plus
     * optional strings BindingMaterialName and FlashVars.
     */
    private static class RichMediaParams extends PDFDictionary {

        public static final String NONE = "None";
        public static final String FOREGROUND = "Foreground";
        public static final String BACKGROUND = "Background";
        public static final String MATERIAL = "Material";

        RichMediaParams(PDFDictionary dictionary) {
            super(dictionary, null);
        }

        /**
         * New params default to the Background binding.
         */
        public RichMediaParams() {
            put("Binding", new PDFName(BACKGROUND));
            makeReferenceable();
        }

        public String getBinding() {
            PDFName n = getName("Binding");
            // Unlike the condition getters, this returns null rather than a default when Binding
            // is missing.
            return (n == null) ? null : n.getName();
        }

        public void setBinding(String binding) {
            if (NONE.equals(binding) || FOREGROUND.equals(binding) || BACKGROUND.equals(binding) || MATERIAL.equals(binding)) {
                put("Binding", new PDFName(binding));
            } else {
                throw new IllegalArgumentException(binding);
            }
        }
        
        /**
         * Strings are stored and decoded as UCS text, and a missing entry gives null.
         */
        public String getBindingMaterialName() {
            PDFString name = getString("BindingMaterialName");
            return (name == null) ? null : name.decode(TextEncoding.UCS);
        }

        public void setBindingMaterialName(String bindingMaterialName) {
            // Passing null deletes the key, so a later get returns null.
            if(bindingMaterialName==null) {
                remove("BindingMaterialName");
            } else {
                put("BindingMaterialName",new PDFString(bindingMaterialName, TextEncoding.UCS));
            }
        }
        
        public String getFlashVars() {
            PDFString name = getString("FlashVars");
            return (name == null) ? null : name.decode(TextEncoding.UCS);
        }

        /**
         * The same null-removes rule applies as for setBindingMaterialName.
         */
        public void setFlashVars(String flashVars) {
            if(flashVars==null) {
                remove("FlashVars");
            } else {
                put("FlashVars",new PDFString(flashVars, TextEncoding.UCS));
            }
        }
    }

    /**
     * The presentation is limited to the Embedded or Windowed style.
     */
    private static class RichMediaPresentation extends PDFDictionary {
        
        public static final String EMBEDDED = "Embedded";
        public static final String WINDOWED = "Windowed";
        
        RichMediaPresentation(PDFDictionary dictionary) {
            super(dictionary,null);
        }

        /**
         * New presentations set NavigationPane, PassContextClick, Toolbar and Transparent to
         * false, with style Embedded.
         */
        public RichMediaPresentation() {
            put("NavigationPane", PDFBoolean.FALSE);
            put("PassContextClick", PDFBoolean.FALSE);
            put("Toolbar",PDFBoolean.FALSE);
            put("Transparent",PDFBoolean.FALSE);
            put("Style", new PDFName(EMBEDDED));
        }
        
        public String getStyle() {
            return getName("Style").getName();
        }
        
        /**
         * Any style other than Embedded or Windowed throws IllegalArgumentException.
         */
        public void setStyle(String style) {
            if(EMBEDDED.equals(style) || WINDOWED.equals(style)) {
                put("Style", new PDFName(style));
            } else {
                throw new IllegalArgumentException(style);
            }
        }
        
    }

    /**
    * This class handles assets for the RichMedia configuration
    */
    static class AssetListView extends AbstractList {
        /**
         * The Names array, holding alternating name strings and file dictionaries, so list entry i
         * occupies slots 2i and 2i+1.
         */
        final PDFArray names;
        AssetListView(PDFArray names) {
            this.names = names;
        }
        /**
         * Same mapping as the anonymous asset view: add(0, f) inserts the name at slot 0 and the
         * file at slot 1.
         */
        public void add(int pos, Object obj) {
            if (!(obj instanceof EmbeddedFile))
                throw new IllegalArgumentException("Only EmbeddedFiles may be added to asset lists");
            EmbeddedFile file = (EmbeddedFile)obj;
            String filename = file.getName();
            pos *= 2;
            names.insert(pos++, new PDFString(filename, TextEncoding.UCS));
            names.insert(pos, file);
        }
        /**
         * Reads the file at slot 2*pos+1, wrapping and storing back a plain dictionary found
         * there.
         */
        public Object get(int pos) {
            pos = pos * 2;
            PDFDictionary obj = names.getDictionary(pos+1);
            if (!(obj instanceof EmbeddedFile)) {
                obj = new EmbeddedFile(obj);
                names.set(pos+1, obj);
            }
            return obj;
        }
        public Object set(int pos, Object obj) {
            if (!(obj instanceof EmbeddedFile))
                throw new IllegalArgumentException("Only EmbeddedFiles may be added to asset lists");
            EmbeddedFile file = (EmbeddedFile)obj;
            String filename = file.getName();
            // Doubling into a separate variable keeps pos unchanged, so the past-the-end branch
            // can pass it straight to add.
            int index = pos * 2;
            if (index >= names.size()) {
                add(pos, obj);
                return null;
            }
            names.set(index++, new PDFString(filename, TextEncoding.UCS));
            PDFObject old = names.get(index);
            names.set(index, file);
            return old;
        }
        /**
         * The name is removed first so that the file shifts into the same slot; the second remove
         * returns that file.
         */
        public Object remove(int pos) {
            pos = pos * 2;
            names.remove(pos);
            return names.remove(pos);

        }
        public int size() {
            return names.size() / 2;
        }
    }

    /**
    * This class handles Configuration content for the RichMedia configuration
    */
    static class ConfigurationListView extends AbstractList {
        /**
         * A one-to-one view of the Configurations array.
         */
        final PDFArray configs;
        ConfigurationListView(PDFArray configs) {
            this.configs = configs;
        }
        /**
         * The position is ignored, so the configuration is always appended.
         */
        public void add(int pos, Object obj) {
            if (!(obj instanceof AnnotationRichMedia.RichMediaConfiguration))
                throw new IllegalArgumentException("Only AnnotationRichMedia.Configurations may be added to configuration lists");
            configs.add((PDFObject)obj);
        }
        public Object get(int pos) {
            // Casts the raw entry directly, so an entry that is not a PDFDictionary throws
            // ClassCastException. The anonymous view uses getDictionary instead.
            PDFDictionary obj = (PDFDictionary)configs.get(pos);
            if (!(obj instanceof AnnotationRichMedia.RichMediaConfiguration)) {
                obj = new AnnotationRichMedia.RichMediaConfiguration(obj);
                configs.set(pos, obj);
            }
            return obj;
        }
        public Object set(int pos, Object obj) {
            if (!(obj instanceof AnnotationRichMedia.RichMediaConfiguration))
                throw new IllegalArgumentException("Only AnnotationRichMedia.Configurations may be added to configuration lists");
            return configs.set(pos, (PDFObject)obj);
        }
        public Object remove(int pos) {
            return configs.remove(pos);
        }
        public int size() {
            return configs.size();
        }
    }
}
