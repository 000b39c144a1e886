/*
 * Resolves named page resources for rendering through a chain of scopes. The root scope wraps a
 * page's Resources dictionary. Each child scope wraps a stream's own Resources and may also carry
 * an inherited dictionary. findResource searches a scope's own dictionary first, then its
 * inherited one, then walks up the parent chain until a match turns up. Device colour space names
 * are redirected to per-scope DefaultRGB, DefaultGray and DefaultCMYK spaces. fixColorSpace
 * rebuilds Indexed, Separation and DeviceN spaces so their base or alternate goes through those
 * same defaults. New resources are written only into this scope's own dictionary, which is created
 * on first use. Painting and handle requests are passed straight to the RenderContext.
 */
package org.galteza.pdf2;

import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.util.WeakHashMap;

/**
 * Allows a page or another object to act as the lookup point for
 * Resources objects, falling back to the parent scope.
 */
class ResourceScope implements ColorSpaceContext {

    private final RenderContext context;
    private final ResourceScope parent;
    /**
     * Page or stream whose dictionary receives a new Resources entry when setResource needs one.
     */
    private final PDFObject owner;
    /**
     * Inherited dictionary, searched after this scope's own resources. It is null for page scopes
     * and for the two-argument child constructor.
     */
    private final PDFDictionary parentResources;
    private PDFDictionary resources;
    /**
     * Maps each original Indexed, Separation or DeviceN space to its rebuilt version. Keys are
     * weak, so an entry can be dropped once the original space is no longer referenced.
     */
    private WeakHashMap colorSpaceCache;
    private GraphicsConfiguration graphicsConfiguration;
    private ColorSpaceConstants defaultRGBColorSpace;
    private ColorSpaceConstants defaultGrayColorSpace;
    private ColorSpaceConstants defaultCMYKColorSpace;

    /**
     * Create a normal ResourceScope
     */
    ResourceScope(PDFPage page, RenderContext context) {
        this.context = context;
        this.owner = page;
        this.parent = null;
        this.parentResources = null;
        // resources may be null when the page has no Resources entry. Lookups then go straight to
        // the parent chain, and setResource creates the dictionary.
        this.resources = (PDFDictionary)page.getDictionary("Resources");
        this.colorSpaceCache = new WeakHashMap();
    }

    /**
     * Create a child ResourceScope
     */
    ResourceScope(PDFStream owner, ResourceScope parent) {
        this(owner,null,parent);
    }

    /**
     * Create a child ResourceScope with "Inherited" resources
     */
    ResourceScope(PDFStream owner, PDFDictionary resources, ResourceScope parent) {
        this.context = parent.context;
        this.owner = owner;
        this.parentResources = resources;
        this.parent = parent;
        // The graphics configuration is copied once here. If this scope's own value is null,
        // getGraphicsConfiguration still falls back to the parent.
        this.graphicsConfiguration = parent.graphicsConfiguration;
        this.resources = (PDFDictionary)owner.getDictionary().getDictionary("Resources");
        this.colorSpaceCache = new WeakHashMap();
    }

    void setGraphicsConfiguration(GraphicsConfiguration gc) {
        graphicsConfiguration = gc;
    }

    public GraphicsConfiguration getGraphicsConfiguration() {
        // Walks up the chain until it finds a scope with a configuration set, and returns null if
        // there is none.
        return graphicsConfiguration==null && parent!=null ? parent.getGraphicsConfiguration() : graphicsConfiguration;
    }

    public ColorModel getColorModel() {
        // Reads only this scope's own field, with no fallback to the parent.
        return this.graphicsConfiguration==null ? null : this.graphicsConfiguration.getColorModel();
    }

    /**
     * Return the DefaultRGB ColorSpace. We require this to be a
     * DeviceRGB colorspace, but otherwise just treat it as any
     * other colorspace lookup
     */
    private synchronized ColorSpaceConstants getDefaultRGBColorSpace() {
        // Built once per scope. A child scope does its own lookup, which can pick up a DefaultRGB
        // from its own resources before the page's.
        if (defaultRGBColorSpace == null) {
            ColorSpaceConstants cs = (ColorSpaceConstants)findResource("ColorSpace", "DefaultRGB");
            // A missing DefaultRGB entry, or one whose space is not device RGB, is replaced by a
            // plain DeviceRGB space.
            if (cs==null || !cs.isDeviceRGB()) {
                cs = ColorSpaceConstants.createDeviceRGB();
            }
            defaultRGBColorSpace = cs;
            // Whichever space is chosen gets the render context's colour space context before it
            // is cached.
            defaultRGBColorSpace.setContext(context.getColorSpaceContext());
        }
        return defaultRGBColorSpace;
    }

    /**
     * Return the DefaultCMYK ColorSpace. We require this to be a
     * DeviceCMYK colorspace, but otherwise just treat it as any
     * other colorspace lookup
     */
    private synchronized ColorSpaceConstants getDefaultCMYKColorSpace() {
        if (defaultCMYKColorSpace == null) {
            ColorSpaceConstants cs = (ColorSpaceConstants)findResource("ColorSpace", "DefaultCMYK");
            if (cs==null || !cs.isDeviceCMYK()) {
                cs = ColorSpaceConstants.createDeviceCMYK();
            }
            defaultCMYKColorSpace = cs;
            defaultCMYKColorSpace.setContext(context.getColorSpaceContext());
        }
        return defaultCMYKColorSpace;
    }

    /**
     * Return the DefaultGray ColorSpace. We require this to be a
     * DeviceGray colorspace, but otherwise just treat it as any
     * other colorspace lookup
     */
    private synchronized ColorSpaceConstants getDefaultGrayColorSpace() {
        if (defaultGrayColorSpace == null) {
            ColorSpaceConstants cs = (ColorSpaceConstants)findResource("ColorSpace", "DefaultGray");
            if (cs==null || !cs.isDeviceGray()) {
                cs = ColorSpaceConstants.createDeviceGray();
            }
            defaultGrayColorSpace = cs;
            defaultGrayColorSpace.setContext(context.getColorSpaceContext());
        }
        return defaultGrayColorSpace;
    }

    /**
     * Get the ColorSpace with the specified name.
     * @param type the resource name. Can be a device name such as "DeviceRGB",
     * in which case the matching default colorspace is returned.
     * @return the ColorSpace, or null
     */
    public ColorSpaceConstants getColorSpace(String type) {
        // Device names never reach findResource directly, so every DeviceRGB use within a scope
        // resolves to the same cached object.
        if (type.equals("DeviceRGB")) {
            return getDefaultRGBColorSpace();
        } else if (type.equals("DeviceGray")) {
            return getDefaultGrayColorSpace();
        } else if (type.equals("DeviceCMYK")) {
            return getDefaultCMYKColorSpace();
        } else if (type.equals("Pattern")) {
            // A new Pattern space is created on every call and nothing is cached.
            return ColorSpaceConstants.createPattern();
        } else {
            PDFObject obj = findResource("ColorSpace", type);
            // A resource that is not a colour space becomes null, because fixColorSpace returns
            // null for null input.
            return fixColorSpace(obj instanceof ColorSpaceConstants ? (ColorSpaceConstants)obj : null);
        }
    }

    /**
     * Get the Shading object with the specified name, or null
     */
    PDFObject getShading(String type) {
        return findResource("Shading", type);
    }

    /**
     * Get the Pattern with the specified name, or null
     */
    PDFObject getPattern(String type) {
        return findResource("Pattern", type);
    }

    /**
     * Get the XObject with the specified name. Images are given the
     * colorspace context, if there is one.
     */
    PDFStream getXObject(String type) {
        PDFStream xobj = (PDFStream)findResource("XObject", type);
        // Only images get the colour space context, and only when the render context has one.
        if (xobj instanceof PDFImage && context.getColorSpaceContext()!=null) {
            ((PDFImage)xobj).setColorSpaceContext(context.getColorSpaceContext());
            ColorSpaceConstants cs = ((PDFImage)xobj).getColorSpace();
            if (cs != null) {
                // The fixed space is returned by fixColorSpace and gets the context, but the image
                // keeps its own colour space object.
                fixColorSpace(cs).setContext(context.getColorSpaceContext());
            }
        }
        return xobj;
    }
    
    PDFDictionary getExtGState(String key) {
        return (PDFDictionary)findResource("ExtGState", key);
    }
    
    PDFFont getFont(String key) {
        return (PDFFont)findResource("Font", key);
    }

    /**
     * Returns a space that uses this scope's device defaults, recursing through nested spaces. For
     * example, an Indexed space over a Separation over DeviceRGB gets its alternate rebuilt first
     * and then its base. Any other family is returned unchanged.
     */
    public ColorSpaceConstants fixColorSpace(ColorSpaceConstants cs) {
        if (cs == null) {
            return null;
        }
        String type = cs.getFamilyName();
        // A device family is replaced by this scope's cached default of the same family.
        if (type.equals("DeviceRGB") || type.equals("DeviceCMYK") || type.equals("DeviceGray")) {
            return getColorSpace(type);
        } else if (type.equals("Indexed")) {
            // Rebuild the space around the fixed base colorspace, caching the result
            ColorSpaceConstants newcs = (ColorSpaceConstants)colorSpaceCache.get(cs);
            // In an Indexed array, position 0 is the family name and position 1 is the base space.
            if (newcs == null) {
                ColorSpaceConstants base = (ColorSpaceConstants)(((PDFArray)cs.getParameters()).get(1));
                ColorSpaceConstants cs2 = fixColorSpace(base);
                // The comparison is by identity. Any base that is not this scope's default
                // instance causes a copy of the parameters with the fixed base at position 1.
                // Otherwise the original space is reused.
                if (base!=cs2) {
                    PDFArray params = (PDFArray)cs.getParameters();
                    PDFArray params2 = new PDFArray(params.size());
                    for (int i=0;i<params.size();i++) {
                        params2.add(i==1 ? cs2 : params.get(i));
                    }
                    newcs = new ColorSpaceConstants(params2);
                } else {
                    newcs = cs;
                }
                // Unchanged spaces are cached as mapping to themselves, so the rebuild check runs
                // once per original space.
                colorSpaceCache.put(cs, newcs);
            }
            return newcs;
        } else if (type.equals("Separation") || type.equals("DeviceN")) {
            // Rebuild the space around the fixed alternate colorspace, caching the result
            ColorSpaceConstants newcs = (ColorSpaceConstants)colorSpaceCache.get(cs);
            if (newcs == null) {
                // Separation and DeviceN arrays both keep their alternate space at position 2.
                ColorSpaceConstants alternate = (ColorSpaceConstants)(((PDFArray)cs.getParameters()).get(2));
                ColorSpaceConstants cs2 = fixColorSpace(alternate);
                if (alternate!=cs2) {
                    PDFArray params = (PDFArray)cs.getParameters();
                    PDFArray params2 = new PDFArray(params.size());
                    for (int i=0;i<params.size();i++) {
                        params2.add(i==2 ? cs2 : params.get(i));
                    }
                    newcs = new ColorSpaceConstants(params2);
                } else {
                    newcs = cs;
                }
                colorSpaceCache.put(cs, newcs);
            }
            return newcs;
        } else {
            return cs;
        }
    }

    /**
     * Paint the image by passing it to the render context.
     */
    BufferedImage paintImage(PDFImage image, Rectangle bounds, AffineTransform transform, Paint paint) throws IOException {
        return context.paintImage(image, bounds, transform, paint, this);
    }

    RenderContext.ObjectHandle getObjectHandle(long ms) throws IOException {
        return context.getObjectHandle(owner, ms, this);
    }

    FontManager.FontHandle getFontHandle(PDFFont font) throws IOException {
        return context.getFontHandle(font);
    }

    void enableFeature(OutputProfile.Feature feature) {
        context.enableFeature(feature);
    }

    /**
     * Here context is the resource category, such as Font or XObject, not the RenderContext field.
     * The first non-null match wins.
     */
    private PDFObject findResource(String context, String id) {
        PDFObject ret = null;
        ResourceScope s = this;
        while (ret==null && s!=null) {
            PDFDictionary resources;
            if (s.resources != null && (resources = s.resources.getDictionary(context)) != null) {
                ret = resources.get(id);
            }
            // The inherited dictionary is searched only when this scope's own dictionary has no
            // match. For example, a form scope without F1 in either dictionary falls through to
            // the page's Font dictionary.
            if (ret == null && s.parentResources != null && (resources = s.parentResources.getDictionary(context)) != null) {
                ret = resources.get(id);
            }
            if (ret == null) {
                s = s.parent;
            }
        }
        return ret;
    }

    String addXObject(String id, PDFObject xobj) {
        return this.setResource("XObject", id, xobj);
    }

    private String setResource(String context, String id, PDFObject obj) {
        // This scope's Resources dictionary is created only when something is first added, and it
        // is attached to the owner.
        if (this.resources == null) {
            this.resources = new PDFDictionary();
            // A dictionary owner gets the entry directly. Any other owner is treated as a stream
            // and gets the entry on its dictionary.
            if (owner instanceof PDFDictionary) {
                ((PDFDictionary)owner).put("Resources",resources);
            } else {
                ((PDFStream)owner).getDictionary().put("Resources",resources);
            }
        }
        // The category sub-dictionary is also created on demand.
        PDFDictionary resources = this.resources.getDictionary(context);
        if (resources == null) {
            resources = new PDFDictionary();
            this.resources.put(context, resources);
        }
        // A null id picks the first unused name in the sequence R1, R2, R3 and so on. If R1 and R2
        // are taken, R3 is used.
        if (id == null) {
            int q=1;
            while (resources.containsKey(id="R"+q)) q++;
        }
        // An existing entry with the same id is replaced. Only this scope's own dictionary is
        // changed, never the inherited or parent ones.
        resources.put(id, obj);
        return id;
    }

    /**
     * A null id returns the whole Resources dictionary. Either result may be null when nothing
     * exists yet.
     */
    PDFDictionary getResourceDictionary(String id) {
        if (id==null || resources==null) {
            return resources;
        } else {
            return resources.getDictionary(id);
        }
    }

    boolean hasRenderContext() {
        // Reports whether the render context supplies a colour space context, the same condition
        // getXObject checks.
        return context.getColorSpaceContext() != null;
    }
}
