/*
 * Offers every dictionary entry or array element of a visited node to each of the finder's
 * handlers and applies each handler that reports a match. Dictionary values that are indirect
 * references are resolved before matching, while array elements are passed as get returns them.
 */
package org.galteza.pdf2;

import java.util.Iterator;
import java.util.Map;

class ResourceVisitor extends TreeWorker {
    final DuplicateFinder finder;
    ResourceVisitor(final DuplicateFinder finder) {
        super();
        this.finder = finder;
    }
    
    void processNode(PDFObject base, int depth){
        PDFObject le_base = base;
        if (le_base instanceof PDFWrapperObject) {
              le_base = ((PDFWrapperObject)base).getValue();
        }
        if (le_base instanceof PDFDictionary) {
            PDFDictionary dict = (PDFDictionary)le_base;
            for (Iterator it=((PDFDictionary)le_base).cursor().iterator();it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                String key = (String)entry.getKey();
                PDFObject value = (PDFObject)entry.getValue();
                if (value instanceof IndirectReference){
                    value = ((IndirectReference)value).resolve();
                }
                // Handlers are tried in array order, and more than one may apply to the same
                // entry.
                for (int i=0; i< finder.handlers.length; i++ )  {
                    if(finder.handlers[i].matchesEntry(dict,key,value)) {
                       finder.handlers[i].apply(dict,key,value);
                    }
                }
            }
        } else if (le_base instanceof PDFArray) {
            PDFArray dict = (PDFArray)le_base;
            for (int i=0; i< dict.size(); i++) {
                PDFObject value = dict.get(i);
                for (int j=0; j< finder.handlers.length; j++) {
                    if(finder.handlers[j].matchesElement(dict,i,value)) {
                        // The index is boxed so that apply can receive either a dictionary key or
                        // an array position.
                        finder.handlers[j].apply(dict,Integer.valueOf(i),value);
                    }
                }
            }
        }
    }
}
