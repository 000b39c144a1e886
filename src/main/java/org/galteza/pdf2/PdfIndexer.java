/*
 * Builds one Lucene Document from a parsed PDF, and does all the work in the constructor. The
 * constructor runs the info, form, annotation, outline and page steps in that order. Each step
 * adds its own stored, tokenized fields. When the combined "all" field is wanted, each step also
 * appends its text to one shared StringWriter, so "all" follows that same order. getDocument then
 * returns the finished document. Each summary field is added only when its collected text is
 * non-empty.
 */
package org.galteza.pdf2;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * @private
 */
class PdfIndexer {

    private final PDFParser parser;
    private final PDF pdf;
    private final Document document;

    PdfIndexer(PDFParser parser, boolean allField, boolean bodyField, boolean pageFields) {
        this.parser = parser;
        pdf = parser.getPDF();
        document = new Document();
        // Stays null when "all" is not wanted; every index method checks for null before
        // appending, so no step needs the flag itself.
        StringWriter all = allField ? new StringWriter() : null;
        indexInfo(all);
        indexForm(all);
        indexAnnotations(all);
        indexOutlines(all);
        indexPages(all, bodyField, pageFields);
        if (allField) {
            final String str = all.toString();
            // A PDF with no string info, no form values, no annotation contents, no outlines and
            // only blank pages leaves this empty, and then no "all" field is added.
            if (str.length() > 0) {
                document.add(new Field("all", str, Field.Store.YES, Field.Index.TOKENIZED));
            }
        }
    }

    Document getDocument() {
        return document;
    }

    /**
     * Pages are read by 0-based index but fields are numbered from 1, so page index 0 becomes
     * field "page.1".
     */
    private void indexPages(StringWriter all, boolean bodyField, boolean pageFields) {
        StringWriter body = new StringWriter();
        for (int i=0;i<pdf.getNumberOfPages();i++) {
            final String text = parser.getPageExtractor(i).getTextAsStringBuffer().toString();
            // Pages whose text is only whitespace are skipped for the page field, the body and
            // "all" alike.
            if (text.trim().length() > 0) {
                if (pageFields) {
                    document.add(new Field("page."+(i+1), text, Field.Store.YES, Field.Index.TOKENIZED));
                }
                if (bodyField) {
                    body.write(text);
                }
                if (all != null) {
                    all.write(text);
                }
            }
        }
        // Nothing is written to body when bodyField is false, so "body" is added only when it was
        // requested and some page had text.
        final String text = body.toString();
        if (text.length() > 0) {
            document.add(new Field("body", text, Field.Store.YES, Field.Index.TOKENIZED));
        }
    }

    /**
     * Entries whose value is not a String are skipped. Tokenized values also go, one per line,
     * into the combined "info" field and from there into "all".
     */
    private void indexInfo(StringWriter all) {
        StringWriter info = new StringWriter();
        for (Iterator i = pdf.getInfo().entrySet().iterator();i.hasNext();) {
            Map.Entry ent = (Map.Entry)i.next();
            final String key = (String)ent.getKey();
            if (ent.getValue() instanceof String) {
                // For example, if the map holds both "Author" and "_Author", "info.Author" is
                // indexed as one exact term and is left out of "info" and "all". The "_Author"
                // entry is itself visited by this loop like any other.
                if (pdf.getInfo().containsKey("_" + key)) { // stored as a single untokenized term
                    document.add(new Field("info."+key, (String)ent.getValue(), Field.Store.YES, Field.Index.UN_TOKENIZED));
                }
                else {
                    info.write((String)ent.getValue()+"\n");
                    document.add(new Field("info."+key, (String)ent.getValue(), Field.Store.YES, Field.Index.TOKENIZED));
                }
            }
        }
        final String str = info.toString();
        if (str.length() > 0) {
            document.add(new Field("info", str, Field.Store.YES, Field.Index.TOKENIZED));
            if (all != null) {
                all.write(str);
            }
        }
    }

    /**
     * The form is read only when the "Root" dictionary has an AcroForm key. Elements with a null
     * value add neither a "form.<name>" field nor a line.
     */
    private void indexForm(StringWriter all) {
        if (pdf.getDictionary("Root").containsKey("AcroForm")) {
            StringWriter form = new StringWriter();
            for (Iterator i = pdf.getForm().getElements().entrySet().iterator() ; i.hasNext() ; ) {
                Map.Entry ent = (Map.Entry)i.next();
                final String key = (String)ent.getKey();
                final String value = ((FormElement)ent.getValue()).getValue();
                if (value != null) {
                    document.add(new Field("form."+key, value, Field.Store.YES, Field.Index.TOKENIZED));
                    form.write(value + "\n");
                }
            }
            final String str = form.toString();
            if (str.length() > 0) {
                document.add(new Field("form", str, Field.Store.YES, Field.Index.TOKENIZED));
                if (all != null) {
                    all.write(str);
                }
            }
        }

    }

    private void indexAnnotations(StringWriter all) {
        StringWriter annotations = new StringWriter();
        for (int i=0;i<pdf.getNumberOfPages();i++) {
            // Annotations are gathered page by page in page order, so the field's lines follow the
            // document.
            final List annots = pdf.getPage(i).getAnnotations();
            for (int j=0;j<annots.size();j++) {
                PDFAnnotation annot = (PDFAnnotation)annots.get(j);
                final String str = annot.getContents();
                // Each annotation with text contents adds one line, so this text is non-empty
                // whenever any page has such an annotation.
                if (str != null) {
                    annotations.write(str + "\n");
                }
            }
        }
        final String str = annotations.toString();
        if (str.length() > 0) {
            document.add(new Field("annotations", str, Field.Store.YES, Field.Index.TOKENIZED));
            if (all != null) {
                all.write(str);
            }
        }
    }

    private void indexOutlines(StringWriter all) {
        // Bookmarks are only read when the catalog has an Outlines entry.
        if (pdf.getDictionary("Root").containsKey("Outlines")) {
            StringWriter outlines = new StringWriter();
            // Titles are written depth-first. For example, bookmark A with child B, followed by C,
            // gives "A\nB\nC\n".
            indexBookmarks(pdf.getBookmarks(), outlines);
            final String str = outlines.toString();
            if (str.length() > 0) {
                document.add(new Field("outlines", str, Field.Store.YES, Field.Index.TOKENIZED));
                if (all != null) {
                    all.write(str);
                }
            }
        }
    }

    private void indexBookmarks(List bookmarks, StringWriter outlines) {
        // Each title adds one line, followed by the titles of the bookmarks under it.
        for (int i=0;i<bookmarks.size();i++) {
            PDFBookmark bookmark = (PDFBookmark)bookmarks.get(i);
            outlines.write(bookmark.getName() + "\n");
            // The recursion goes as deep as the outline nesting and stops at bookmarks whose child
            // list is empty.
            indexBookmarks(bookmark.getBookmarks(), outlines);
        }
    }
}
