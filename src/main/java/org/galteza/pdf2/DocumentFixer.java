/*
 * Rewrites the object graph of a freshly read PDF into typed form, in a fixed order of passes over
 * the catalog and the xref tables. First, old-style Root/Dests entries are moved under
 * Names/Dests, and that whole tree is walked by collectDestNames into a fresh name tree of
 * PDFAction values. Next, the outline tree is rebuilt as PDFBookmark objects, and every object in
 * every xref section goes through sanitizeObject, which upcasts it and its direct contents via
 * upcastObject. Finally, the AcroForm dictionary becomes a Form. Upcasting matches exact classes,
 * so objects already replaced by an earlier pass are not upcast again.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class corrects structures in a newly read PDF file into the form we'd like to
 * work with. For example, named destinations in the old format are moved into the
 * name tree, and generic objects are upcast to their specific classes.
 */
final class DocumentFixer {

    /**
     * Fix things that need fixing in a PDF file.
     */
    static void fixDocument(PDF pdf, XRefTable xref) {
        /*
         * Convert named destinations to the correct format
         */
        if (pdf.getDictionary("Root").containsKey("Dests")) {
            // Must run before the name tree rebuild, because it appends the converted entries as a
            // kid under Names/Dests, where collectDestNames picks them up.
            convertNamedDests(pdf);
        }

        /*
         * Rebuild the Dests names as a NameTree if they aren't one already
         */
        try {
            // The rebuilt tree is held in newdests, which replaces the old Dests dictionary only
            // after collectDestNames has filled it through names.
            PDFDictionary newdests = new PDFDictionary();
            NameTree names = NameTree.forRawValues(newdests);
            // If anything in this chain throws a NullPointerException, the catch below skips the
            // rebuild and leaves the document as it was.
            PDFDictionary dests = pdf.getDictionary("Root").getDictionary("Names").getDictionary("Dests");
            if (dests != null) {
                // Starts with no pending key; a key still pending at the end is dropped.
                collectDestNames(names, dests, null);
                pdf.getDictionary("Root").getDictionary("Names").put("Dests", newdests);
            }
        }
        catch (NullPointerException e) { }

        /*
         * Rebuild the bookmark tree, removing it if it's corrupt
         */
        if (pdf.getDictionary("Root").containsKey("Outlines")) {
            // Passing true skips the validity check on the outline root itself. Its entries are
            // still checked and cut off at the first corrupt one, and the root is swapped for a
            // PDFBookmark in xref.
            if (buildBookmark(pdf.getDictionary("Root").get("Outlines"), xref, true) == null) {
                pdf.getDictionary("Root").remove("Outlines");
            }
        }

        /*
         * Upcast classes everywhere
         */
        Collection newObjects = new ArrayList();
        // Walks the newest xref section first and then each older one through getPrev.
        while (xref != null) {
            // The table is flagged as modified while its entries are replaced and cleared
            // afterwards, so upcasting alone leaves it unflagged.
            xref.setModified(true);
            Iterator entries = xref.entryIterator();
            while (entries.hasNext()) {
                XRefTable.XRefEntry xentry = (XRefTable.XRefEntry)entries.next();
                PDFObject oldobj = xentry.getObject(); 
                if (oldobj != null) {
                    // The entry is reset only when sanitizeObject returns a different instance; a
                    // generic object whose contents were upcast in place keeps its entry.
                    PDFObject newobj = sanitizeObject(oldobj, newObjects, 0);
                    if (oldobj != newobj) {
                        xentry.setObject(newobj);
                    }
                }
            }                                        
            xref.setModified(false);
            xref = xref.getPrev();
        }

        /*
         * Replace the AcroForm with a Form
         */
        if (pdf.getDictionary("Root").containsKey("AcroForm")) {
            PDFDictionary dict = pdf.getDictionary("Root").getDictionary("AcroForm");
            if (dict != null) {
                Form form = new Form(dict);
                // The value returned by put, the previous AcroForm entry here, is swapped for form
                // in the xref table, so indirect references reach the Form.
                pdf.getXref().replaceObject(pdf.getDictionary("Root").put("AcroForm",form),form);
                // Leaves Root unmarked after the replacement.
                pdf.getDictionary("Root").setModified(false);
            }
        }
    }
        
    /**
     * Upcasts object, then walks the direct entries of the dictionary or array it holds, upcasting
     * each in place and recursing into it. Indirect references are not followed: the referenced
     * object gets its own turn through its xref entry in fixDocument, and reference cycles cannot
     * make this recursion loop.
     */
    private static PDFObject sanitizeObject(PDFObject object, Collection newObjects, int depth) {
        PDFObject newobj = upcastObject(object, newObjects);
        PDFObject dict = newobj;
        // Wrapper and PDFStream values are unwrapped first, so their contents are walked rather than the
        // wrapper.
        if (dict instanceof PDFWrapperObject) {
            dict = ((PDFWrapperObject)dict).getValue();
        }
        if (dict instanceof PDFStream) {
            dict = ((PDFStream)dict).getDict();
        }
        if (dict instanceof PDFDictionary) {
            PDFDictionary.EntryCursor entries = ((PDFDictionary)dict).cursor();
            while (entries.next()) {
                object = entries.getObjectOrRef();
                if (!(object instanceof IndirectReference)) { 
                    PDFObject oldobj = object;
                    object = upcastObject(object, newObjects);
                    if (object != oldobj) {
                        entries.setObject(object);
                    }
                    // The child is already upcast. Sending it back through upcastObject in the
                    // recursive call leaves it unchanged, because an upcast object's class is
                    // never exactly PDFDictionary, PDFArray, PDFStream or PDFName.
                    sanitizeObject(object, newObjects, depth+1);
                }
            }            
        }
        else if (dict instanceof PDFArray) {
            for (int i=0;i<((PDFArray)dict).size();i++) {
                PDFArray array = (PDFArray)dict;
                object = array.getRaw(i);
                if (!(object instanceof IndirectReference)) { 
                    PDFObject oldobj = object;
                    object = upcastObject(object, newObjects);
                    if (object != oldobj) {
                        array.set(i, object);
                    }
                    sanitizeObject(object, newObjects, depth+1);
                }
            }            
        }

        // Cleared last, after children have been set in place, so the sanitizing pass itself
        // leaves the object unmodified.
        newobj.setModified(false);
        return newobj;
    }

    /**
     * Returns a typed replacement for a generic dictionary, array, stream or name, or the object
     * itself when nothing matches. Within each branch a test runs only while newobj is still
     * oldobj, so the earlier test wins. For example, a Type Page dictionary that also has S
     * becomes a PDFPage, not a PDFAction.
     */
    private static PDFObject upcastObject(PDFObject object, Collection newObjects) {
        PDFObject oldobj = object;
        PDFObject newobj = object;
        Class cl = object.getClass();
        if (cl == PDFDictionary.class) {
            PDFDictionary dict = (PDFDictionary)object;
            PDFObject type = null;
            PDFObject subtype = null;
            PDFObject fieldType = null;
            // Type, Subtype and FT may be inherited from the chain of parents
            PDFDictionary ancestor = dict;
            // Identity rather than equals is used, so two distinct but equal-looking dictionaries
            // are never mistaken for a loop.
            Map visited = new IdentityHashMap();
            // The nearest ancestor that has Type, Subtype or FT supplies it. A Parent that points
            // to itself or back to a dictionary already in the chain is removed so the walk ends.
            while (ancestor != null) {
                visited.put(ancestor, ancestor);
                if (fieldType == null) {
                    fieldType = ancestor.get("FT");
                }
                if (type == null) {
                    type = ancestor.get("Type");
                }
                if (subtype == null) {
                    subtype = ancestor.get("Subtype");
                }

                PDFObject parent = ancestor.get("Parent");
                if (parent == ancestor || visited.containsKey(parent)) {
                    ancestor.remove("Parent");
                    parent = null;
                }
                if (parent instanceof PDFDictionary) {
                    ancestor = (PDFDictionary)parent;                    
                } else {
                    ancestor = null;
                }
            }
            // A dictionary that carries or inherits FT but has neither Kids nor T is treated as a
            // widget rather than a field. Its own FT is removed, and it falls through to the
            // annotation tests.
            if (fieldType != null && !dict.containsKey("Kids") && !dict.containsKey("T")) {
                dict.remove("FT");
                fieldType = null;
            }
            // A node whose Kids are fields (they have a T) is not a field itself; its FT stays for
            // the kids to inherit.
            PDFObject kids = dict.get("Kids");
            if (fieldType != null && kids instanceof PDFArray && ((PDFArray)kids).size() > 0 &&
                ((PDFArray)kids).get(0) instanceof PDFDictionary && ((PDFArray)kids).getDictionary(0).containsKey("T")) {
                fieldType = null;
            }

            if (newobj == oldobj) {
                // A Template counts as a page only when it has Contents.
                if (type != null && (type.equals("Page") || (type.equals("Template") && dict.containsKey("Contents")))) {
                    newobj = new PDFPage(dict);
                }
            }

            if (newobj == oldobj && dict.containsKey("S")) {
                // Without a Type, the S value alone decides, and it must be one of the listed
                // action names.
                if (type == null || type.equals("Action")) {
                    PDFObject s = dict.get("S");
                    if (s instanceof PDFName) {
                        PDFName name = (PDFName)s;
                        if (name.equals("GoTo") || name.equals("GoToR") ||
                            name.equals("Launch") || name.equals("Thread") ||
                            name.equals("URI") || name.equals("Sound") ||
                            name.equals("Movie") || name.equals("Hide") || 
                            name.equals("Named") || name.equals("SubmitForm") ||
                            name.equals("ResetForm") || name.equals("ImportData") ||
                            name.equals("JavaScript")) {
                            newobj = new PDFAction(dict);
                        }
                    }
                }
            }
            if (newobj == oldobj && fieldType != null) {
                if (fieldType.equals("Tx")) {
                    newobj = new FormText(dict);
                } else if (fieldType.equals("Ch")) {
                    newobj = new FormChoice(dict);
                } else if (fieldType.equals("Sig")) {
                    newobj = new FormSignature(dict);
                } else if (fieldType.equals("Btn")) {
                    // Ff may be inherited, and the nearest ancestor that has it supplies it. The
                    // walk above has already removed Parent links that close a loop, so this walk
                    // ends.
                    PDFNumber flags = dict.getNumber("Ff"); 
                    if (flags == null) {
                        PDFDictionary linearparent = dict.getDictionary("Parent");
                        while (linearparent != null && (flags = linearparent.getNumber("Ff"))==null) {
                            linearparent = linearparent.getDictionary("Parent");
                        }
                    }
                    // Bit 16 (0x8000) marks a radio group and bit 17 (0x10000) a push button. Ff
                    // 0x8000 gives FormRadioButton and 0x10000 gives FormButton. Zero, a missing
                    // Ff, or both bits together (0x18000) give FormCheckbox.
                    switch (flags == null ? 0 : flags.getInt() & 0x18000) {
                        default: newobj = new FormCheckbox(dict); break;
                        case 0x08000: newobj = new FormRadioButton(dict); break;
                        case 0x10000: newobj = new FormButton(dict); break;
                    } 
                }
            }
            if (newobj == oldobj) {
                // Widget is tested here, ahead of the general annotation block below that needs
                // Rect, so a widget without Rect is still upcast.
                if ((type == null || type.equals("Annot")) && subtype != null) {
                    if (subtype.equals("Widget")) {
                        newobj = new WidgetAnnotation(dict); 
                    }
                }
            }
            if (newobj == oldobj) { 
                // Font dictionaries that contain CIDSystemInfo stay generic.
                if (type != null && type.equals("Font") && !dict.containsKey("CIDSystemInfo")) {
                    newobj = new LoadedFont(dict);
                }
            }
            if (newobj == oldobj) {
                // A file specification needs EF and at least one of the F, DOS or Unix names.
                if ((type == null || type.equals("Filespec")) && dict.containsKey("EF") &&
                    (dict.containsKey("F") || dict.containsKey("DOS") || dict.containsKey("Unix"))) {
                    newobj = new EmbeddedFile(dict);
                }
            }
            if (newobj == oldobj) {
                // Only these three S values are recognised as output intents; any other stays
                // generic.
                if ((type == null || type.equals("OutputIntent")) && dict.containsKey("S") &&
                    (dict.get("S").equals("GTS_PDFX") || dict.get("S").equals("GTS_PDFA1") || dict.get("S").equals("GTS_PDFA"))) {
                    newobj = new OutputIntent(dict);
                }
            }
            if (newobj == oldobj) {
                // Every typed annotation in this block requires Rect.
                if ((type == null || type.equals("Annot")) && dict.containsKey("Rect") && subtype != null) {
                    if (subtype.equals("Link")) {
                        newobj = new AnnotationLink(dict);
                    }
                    else if (subtype.equals("Text")) {
                        newobj = new AnnotationNote(dict);
                    }
                    else if (subtype.equals("Stamp")) {
                        newobj = new AnnotationStamp(dict);
                    }
                    else if (subtype.equals("Highlight") || subtype.equals("Underline") || subtype.equals("Squiggly") || subtype.equals("StrikeOut")) {
                        newobj = new AnnotationMarkup(dict);
                    }
                    else if (subtype.equals("Popup")) {
                        newobj = new PopupAnnotation(dict);
                    }
                    else if (subtype.equals("FileAttachment")) {
                        newobj = new AnnotationFile(dict);
                    }
                    else if (subtype.equals("FreeText")) {
                        // FreeText is mapped to the same class as Text.
                        newobj = new AnnotationNote(dict);
                    }
                    else if ((type != null && type.equals("Annot")) ||
                              // Without a Type we can only recognise a generic annotation
                              // by its specific subtypes
                             subtype.equals("Line") || subtype.equals("Square") || subtype.equals("Circle") || subtype.equals("Ink") || subtype.equals("FileAttachment") || subtype.equals("Sound") || subtype.equals("Movie") || subtype.equals("PrinterMark") || subtype.equals("TrapNet") || subtype.equals("Caret") || subtype.equals("Polygon") || subtype.equals("Polyline") || subtype.equals("Screen")) {
                        // With Type Annot, any subtype not matched above becomes a generic
                        // PDFAnnotation.
                        newobj = new PDFAnnotation(dict);
                    }
                }
            }
        } else if (cl == PDFArray.class) {
            PDFArray array = (PDFArray)object;
            int size = array.size();
            PDFObject temp = (size > 1) ? array.get(1) : null;
            // The first element must be a colour-space name. Lab also needs exactly 2 elements
            // with an PDFDictionary second, and Indexed needs exactly 4.
            if (newobj == oldobj) {
                temp = (size > 0) ? array.get(0) : null;
                // Example: [/Indexed /DeviceRGB 255 lookup] has 4 elements and becomes a
                // PDFColorSpace, while a one-element [/Lab] stays a plain array.
                if (temp instanceof PDFName && (
                    temp.equals("DeviceGray") || 
                    temp.equals("DeviceRGB") || 
                    temp.equals("DeviceCMYK") || 
                    temp.equals("ICCBased") || 
                    temp.equals("Separation") || 
                    temp.equals("DeviceN") || 
                    temp.equals("CalRGB") || 
                    temp.equals("CalGray") || 
                    temp.equals("CalCMYK") || 
                    (temp.equals("Lab") && size==2) && array.get(1) instanceof PDFDictionary || 
                    (temp.equals("Indexed") && size==4)
                    )) {
                    newobj = new PDFColorSpace(array);
                }
            }
        
        } else if (cl == PDFStream.class) {
            PDFStream stream = (PDFStream)object;
            PDFName type = stream.getDict().getName("Type");
            PDFName subtype = stream.getDict().getName("Subtype");
            // A Sound Type takes priority over the Image test below.
            if (newobj == oldobj && type != null && type.equals("Sound")) {
                newobj = new PDFSound(stream);
                // Only the upcasts of PDFStream objects are collected in newObjects.
                newObjects.add(newobj);
            }
            // An image stream is upcast only when it has both Width and Height.
            if (newobj == oldobj && subtype != null && subtype.equals("Image") && stream.getDict().containsKey("Width") && stream.getDict().containsKey("Height")) {
                newobj = new PDFImage(stream);
                newObjects.add(newobj);
            }
        } else if (cl == PDFName.class) {
            PDFName name = (PDFName)object;
            // Bare device colour space names also become PDFColorSpace, so the name form and the
            // array form reach the same type.
            if (name.equals("DeviceRGB") || name.equals("DeviceCMYK") || name.equals("DeviceGray")) {
                newobj = new PDFColorSpace(name);
            }
        }
        if (newobj == null) {
            throw new IllegalStateException("Can't upcast "+oldobj);
        }
        // makeReferenceable() is called only when the replaced object was referenceable. finish() is called
        // on every new object.
        if (newobj != oldobj) {
            if (oldobj.isReferenceable()) {
                newobj.makeReferenceable();
            }
            newobj.finish();
        }
        newobj.setModified(false);
        return newobj;
    }

    // Convert the bookmark tree. The outline root itself isn't checked, but every entry
    // below it must be a referenceable dictionary with a /Title and /Parent. At the first
    // entry that isn't, the chain of siblings is cut off.
    private static PDFBookmark buildBookmark(PDFObject object, XRefTable xref, boolean required) {
        if (!required && (!object.isReferenceable() ||
            object.getClass() != PDFDictionary.class ||
            !((PDFDictionary)object).containsKey("Title") || 
            !((PDFDictionary)object).containsKey("Parent")) ) {
            PDF.reportWarning("UP1", "Bookmarks are corrupt - "+object);
            return null;
        }

        // For the root call the object must already be a dictionary, since required skips the
        // check. Child calls reach this line only after confirming an exact PDFDictionary.
        PDFBookmark res = new PDFBookmark((PDFDictionary)object);
        // Swapping the bookmark into the xref table makes indirect references to this entry
        // resolve to the PDFBookmark.
        xref.replaceObject(object, res);
        PDFBookmark prev = null;
        PDFBookmark child;
        // Follows First, then each child's Next. A null child ends the loop, because the update
        // reads Next only from a valid child.
        for (object = res.get("First"); object != null; object = (child==null) ? null : child.get("Next")) {
            // The recursion rebuilds each child's own subtree as well.
            child = buildBookmark(object, xref, false);
            // Example: First leads to A (valid), whose Next is B (no Title). A is kept, A's Next
            // is removed and Last becomes A. If the very first child is bad, Count is set to 0 and
            // First and Last are removed.
            if (child == null) {
                if (prev == null) {
                    res.put("Count", PDFNumber.valueOf(0));
                    res.remove("First");
                    res.remove("Last");
                } else {
                    prev.remove("Next");
                    res.put("Last", prev);
                }
            } else {
                prev = child;
            }
        }
        return res;
    }
    
    /**
     * Moves every Root/Dests entry into a new leaf of Names/Dests and removes Root/Dests. The
     * leaf's Names array alternates key and destination; for example, Dests << /ch1 [3 0 R /Fit]
     * >> yields [(ch1) [3 0 R /Fit]].
     */
    private static void convertNamedDests(PDF pdf) {
        PDFDictionary root = pdf.getDictionary("Root");
        PDFDictionary olddests = root.getDictionary("Dests");
        // Sized for two elements per entry: the name string and its destination.
        PDFArray newdests = new PDFArray(olddests.size()*2);
        PDFDictionary.EntryCursor dests = olddests.cursor();
        while (dests.next()) {
            String name = dests.getKey();
            PDFArray destination;
            // A dictionary value holds its destination under D; any other value is taken as the
            // destination array itself.
            if (dests.getObject() instanceof PDFDictionary) {
                destination = dests.getDictionary().getArray("D");
            } else {
                destination = dests.getArray();
            }
            newdests.add(new PDFString(name, TextEncoding.PDF_2));
            newdests.add(destination);
        }
        root.remove("Dests");
        PDFDictionary names = root.getOrCreateDictionary("Names").getOrCreateDictionary("Dests");
        // The new leaf is appended to any existing Kids, so destinations already in the name tree
        // are kept alongside it.
        if (!names.containsKey("Kids")) {
            names.put("Kids", new PDFArray(1));
        }
        PDFDictionary kid = new PDFDictionary();
        kid.put("Names", newdests);
        names.getArray("Kids").add(kid);
    }
    
    // Returns a key still waiting for its value, so a name/value pair split across kids is kept together
    private static PDFString collectDestNames(NameTree newdests, PDFDictionary dest, PDFString key) {
        // A node is read as a leaf when it has Names, and otherwise as an intermediate node
        // through Kids. A node with neither returns null, which drops any pending key.
        PDFArray namesarray = dest.getArray("Names");
        PDFArray kidsarray = dest.getArray("Kids");
        if (namesarray != null) {
            PDF pdf = namesarray.getDocument();
            for (int i=0;i<namesarray.size();i++) {
                // Elements alternate key then value, and a pending key carries over between
                // leaves. For example, leaf [(a) x (b)] returns (b), and the next leaf's first
                // element becomes b's value.
                if (key == null) {
                    key = namesarray.getString(i);
                } else {
                    PDFObject action = namesarray.get(i);
                    // Only exact PDFArray or PDFDictionary values are wrapped. Anything else that isn't a PDFAction
                    // is skipped, but its key is still consumed.
                    if (action.getClass() == PDFArray.class) {
                        action = new PDFAction((PDFArray)action);
                    } else if (action.getClass() == PDFDictionary.class) {
                        action = new PDFAction((PDFDictionary)action);
                    }
                    if (action instanceof PDFAction) {
                        action.makeReferenceable();
                        // The element returned by set, the one being replaced, is swapped for the
                        // action in xref, so references to it reach the action.
                        pdf.getXref().replaceObject(namesarray.set(i, action), action);
                        // Keys are decoded as UCS text before going into the new tree.
                        newdests.put(key.decode(TextEncoding.UCS), action);
                    }
                    key = null;
                }
            }
            return key;
        } else if (kidsarray != null) {
            PDFString lastkey = key;
            // lastkey threads through the kids in order, so a pair split across siblings is
            // joined.
            for (int i=0;i<kidsarray.size();i++) {
                PDFDictionary kid = kidsarray.getDictionary(i);
                lastkey = collectDestNames(newdests, kid, lastkey);
            }
            return lastkey;
        }
        return null;
    }
}
