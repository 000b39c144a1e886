/*
 * Deletes TR2 from each ExtGState dictionary returned for DefaultTransferMatcher. The count in the
 * message is the number of matched dictionaries, each of which had TR2 set to Default.
 */
package org.galteza.pdf2;

import java.util.List;

final class DefaultTransferRemover extends OutputProfile.Feature {

    DefaultTransferRemover(String id, String title, int codes, boolean preferred) {
        super(id, title, codes, preferred);
    }

    @Override
    String removeFromDocument(PDF pdf, OutputProfile profile) {

        int pages=0;
        // Fetch all matching resources
        List<PDFDictionary> dictionaries = getAllResources(pdf, new DefaultTransferMatcher(this)); 
        
        // Iterate through the list and compare each resource possibility
        for (int i=0;i<dictionaries.size();i++) {
            PDFDictionary dictionary = dictionaries.get(i);
            dictionary.remove("TR2");
            pages++;
        }

        return "Removed \"Default\" TR from " + pages + " page(s) and/or XObject(s)";
    }
}
