package org.galteza.pdf2;

import java.util.List;

/**
 * A transfer function Feature that can be removed from a document: the TR and TR2
 * entries of the graphics states that hold a transfer function of its kind are deleted.
 */
class TransferFeature extends OutputProfile.Feature {

    /**
     * The name of the transfer function this feature stands for ("Identity" or "Default"),
     * or null for any transfer function.
     */
    private final String function;

    TransferFeature(String name, String description, int minVersion, boolean documentLevel, String function) {
        super(name, description, minVersion, documentLevel);
        this.function = function;
    }

    /**
     * Return true if the value of a TR or TR2 entry is a transfer function of this kind.
     */
    boolean matchesFunction(PDFObject tr) {
        if (tr == null) {
            return false;
        }
        return function == null || (tr instanceof PDFName && ((PDFName)tr).equals(function));
    }

    String removeFromDocument(PDF pdf, OutputProfile op) {
        int x = 0;
        List states = getAllResources(pdf, new TransferMatcher(this));
        for (int i=0;i<states.size();i++) {
            PDFDictionary gs = (PDFDictionary)states.get(i);
            if (matchesFunction(gs.get("TR2"))) {
                gs.remove("TR2");
                x++;
            }
            if (matchesFunction(gs.get("TR"))) {
                gs.remove("TR");
                x++;
            }
        }
        return x+" transfer function(s) were removed";
    }
}
