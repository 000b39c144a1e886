package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Records in an OutputProfile the features of a document's XMP metadata: that it is
 * present, that it is well formed XMP, whether its stream is filtered, whether it agrees
 * with the information dictionary and whether it uses properties that need a PDF/A
 * extension schema it does not define.
 */
class XMLProfileSupport {

    /**
     * The Info entries and the XMP properties that must hold the same value.
     */
    private static final String[][] INFO_XMP = {
        { "Title", "dc:title" }, { "Author", "dc:creator" }, { "Subject", "dc:description" },
        { "Keywords", "pdf:Keywords" }, { "Creator", "xmp:CreatorTool" }, { "Producer", "pdf:Producer" },
        { "CreationDate", "xmp:CreateDate" }, { "ModDate", "xmp:ModifyDate" }
    };

    /**
     * The pdfaid:part and pdfaid:conformance properties and the features that record them.
     */
    private static final Object[][] PDFAID = {
        { "1", "B", OutputProfile.Feature.InfoMeetsPDFA1b_2005 }, { "1", "A", OutputProfile.Feature.InfoMeetsPDFA1a_2005 }
    };

    private final PDF pdf;

    XMLProfileSupport(PDF pdf) {
        this.pdf = pdf;
    }

    /**
     * Set the XMP features of the document on the profile, clearing those that no longer apply.
     */
    void apply(OutputProfile profile) {
        OutputProfile.Feature[] checked = { OutputProfile.Feature.XMPMetaData, OutputProfile.Feature.BadXMPMetaData,
            OutputProfile.Feature.XMPMetaDataIsFiltered, OutputProfile.Feature.XMPMetaDataInfoMismatch,
            OutputProfile.Feature.PDFAExtensionSchemaUndefinedElement };
        for (int i=0;i<checked.length;i++) {
            profile.clear(checked[i]);
        }
        XMPMetadata xmp = pdf.xmp;
        for (int i=0;i<PDFAID.length;i++) {
            if (xmp != null && PDFAID[i][0].equals(xmp.getPrefixedProperty("pdfaid:part")) && PDFAID[i][1].equals(xmp.getPrefixedProperty("pdfaid:conformance"))) {
                profile.set((OutputProfile.Feature)PDFAID[i][2]);
            } else {
                profile.clear((OutputProfile.Feature)PDFAID[i][2]);
            }
        }
        PDFStream stream = pdf.getDictionary("Root").getStream("Metadata");
        if (xmp == null && stream == null) {
            return;
        }
        profile.set(OutputProfile.Feature.XMPMetaData);
        if (stream != null && stream.getDict().containsKey("Filter")) {
            profile.set(OutputProfile.Feature.XMPMetaDataIsFiltered);
        }
        if (xmp == null || !xmp.hasXmpRoot()) {
            profile.set(OutputProfile.Feature.BadXMPMetaData);
            return;
        }
        if (!matchesInfo(xmp)) {
            profile.set(OutputProfile.Feature.XMPMetaDataInfoMismatch);
        }
        if (getUndefinedProperties(xmp).getLength() > 0) {
            profile.set(OutputProfile.Feature.PDFAExtensionSchemaUndefinedElement);
        }
    }

    /**
     * Return true if the XMP metadata would pass all the checks made by {@link #apply}.
     */
    boolean isValid() {
        boolean[] dirty = new boolean[1];
        OutputProfile problems = new DirtyMarkingProfile(this, "XMP Metadata", null, null, dirty);
        XMPMetadata xmp = pdf.xmp;
        if (xmp == null ? pdf.getDictionary("Root").getStream("Metadata") != null : (!xmp.hasXmpRoot() || !matchesInfo(xmp) || getUndefinedProperties(xmp).getLength() > 0)) {
            problems.set(OutputProfile.Feature.BadXMPMetaData);
        }
        return !dirty[0];
    }

    /**
     * Return the properties of the XMP metadata that need a PDF/A extension schema it
     * does not define.
     */
    NodeList getUndefinedProperties(XMPMetadata xmp) {
        List acc = new ArrayList();
        xmp.collectUndefinedProperties(acc);
        return new PropertyNodeList(this, acc);
    }

    /**
     * Return true if every Info entry that XMP mirrors has the same value in both.
     * An entry missing from either of them is a mismatch.
     */
    private boolean matchesInfo(XMPMetadata xmp) {
        Map info = pdf.getInfo();
        for (int i=0;i<INFO_XMP.length;i++) {
            String x = xmp.getPrefixedProperty(INFO_XMP[i][1]);
            Object v = info.get(INFO_XMP[i][0]);
            if (x == null) {
                if (v != null) {
                    return false;
                }
                continue;
            }
            if (v instanceof Date) {
                Calendar xc = PDF.parseXmpDate(x);
                if (xc == null || xc.getTimeInMillis() != ((Date)v).getTime()) {
                    return false;
                }
            } else if (!x.equals(v)) {
                return false;
            }
        }
        return true;
    }

    static class PropertyNodeList
        implements NodeList
    {
        final List list;
        final XMLProfileSupport support;

        PropertyNodeList(XMLProfileSupport outer, List list)
        {
            support = outer;this.list = list;
        }

        public int getLength()
        {
            return list.size();
        }

        public Node item(int index)
        {
            return (Node)list.get(index);
        }
    }

    static class DirtyMarkingProfile
        extends OutputProfile
    {
        final boolean[] dirty;
        final XMLProfileSupport support;

        DirtyMarkingProfile(XMLProfileSupport outer, String name, OutputProfile.Feature[] denied, OutputProfile.Feature[] required, boolean[] dirty)
        {
            super(name, denied, required);
            support = outer;this.dirty = dirty;
        }

        @Override
        public void set(OutputProfile.Feature feature)
        {
            dirty[0] = true;
        }
    }
}
