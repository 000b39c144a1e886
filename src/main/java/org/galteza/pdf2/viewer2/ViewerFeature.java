package org.galteza.pdf2.viewer2;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A feature of the {@link PDFViewer}: anything from a toolbar button to an importer. The viewer is
 * created with a list of features, and calls {@link #initialize} on each one.
 */
public abstract class ViewerFeature {

    /**
     * The features the viewer knows, by class name. A class that is not present is skipped.
     */
    private static final String[] FEATURES = {
        "feature.Menus", "feature.Toolbars", "feature.ToolbarFloating", "feature.ToolbarDisabling",
        "feature.MultiWindow", "feature.PDFImporter", "feature.About", "feature.DragAndDrop",
        "feature.PageNumber", "feature.TotalPages", "feature.PageNext",
        "feature.RotateAntiClockwise", "feature.OutlinePanel", "feature.ThumbnailPanel",
        "feature.AnnotationStampFactory", "feature.AnnotationTextFactory",
        "feature.FormRadioButtonWidgetFactory", "feature.FormResetActionHandler",
        "feature.FormImportDataActionHandler", "feature.ManageIdentities", "feature.NetworkSave",
        "feature.AppleSupport", "extrafeatures.Memory"
    };

    private final String name;

    public ViewerFeature(String name) {
        this.name = name;
    }

    /**
     * Return the name of this feature, as used in "feature.<i>name</i>" properties
     */
    public String getName() {
        return name;
    }

    /**
     * Whether the feature is used when no property turns it on or off. True by default.
     */
    public boolean isEnabledByDefault() {
        return true;
    }

    /**
     * Called once by the viewer when it is created with this feature.
     */
    public void initialize(PDFViewer viewer) {
    }

    /**
     * Return the value of the property "feature.<i>name</i>.<i>key</i>" from the viewer's
     * PropertyManager, or null.
     */
    public String getFeatureProperty(PDFViewer viewer, String key) {
        return viewer.getProperty("feature." + name + "." + key);
    }

    public String toString() {
        return "[Feature " + name + "]";
    }

    /**
     * Return one instance of every feature known to the viewer (enabled or not). Each call
     * makes new instances, except for the features that share one through getInstance().
     */
    public static Collection getAllFeatures() {
        List list = new ArrayList();
        for (int i = 0; i < FEATURES.length; i++) {
            try {
                Class c = Class.forName("org.galteza.pdf2.viewer2." + FEATURES[i]);
                Object o = null;
                try {
                    Method m = c.getMethod("getInstance");
                    if (Modifier.isStatic(m.getModifiers())) {
                        o = m.invoke(null);
                    }
                } catch (NoSuchMethodException e) { }
                if (o == null) {
                    o = c.getConstructor().newInstance();
                }
                list.add(o);
            } catch (ClassNotFoundException e) {
                // Not part of this build
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
