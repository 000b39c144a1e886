/*
 * Records which stream filters the scanned objects use in a shared output profile, handling one
 * object per action call, with the thread count handed to Worker. For each stream it reads the
 * packed filter code from the dictionary's Filter entry. It then sets either one feature per
 * filter or a single feature for a large unfiltered stream. An F entry in the dictionary sets a
 * further feature on its own.
 */
package org.galteza.pdf2;

import org.galteza.util.Worker;

    // Records in the output profile which stream filters the scanned objects use
    class FilterProfileWorker extends Worker {
        final OutputProfile profile;
        final PDF pdf;

        FilterProfileWorker(PDF pdf, int threads, OutputProfile profile) {
            super(threads);
            this.pdf = pdf;
            this.profile = profile;
        }

        public void action(Object oin, int index) {
            PDFObject object = (PDFObject)oin;
            // Only PDFStream objects carry a dictionary; other objects are ignored.
            if (object instanceof PDFStream) {
                PDFDictionary dict = ((PDFStream)object).getDictionary();
                // one filter per hex digit, lowest digit first
                int filter = PDFObject.filterCodes(dict.get("Filter"));
                // This branch is taken only for an unfiltered stream that has a Type name other
                // than Metadata and a Length above 200. An unfiltered stream with no Type falls to
                // the loop, which sets nothing because filter is 0.
                if (filter == 0x0000 && dict.getName("Type") != null && !dict.getName("Type").equals("Metadata") && dict.getNumber("Length").getInt() > 200) {
                    profile.set(OutputProfile.Feature.FilterNoneOnLargeStream);
                } else {
                    // Dividing by 16 moves to the next digit. For example, 0x31 gives 1 (Flate),
                    // then 3 (ASCII85), then stops at 0.
                    for(;filter > 0; filter /= 16) {
                        int fil = (filter & 0xF);
                        if (fil == 1) { profile.set(OutputProfile.Feature.FilterFlate); }
                        if (fil == 2) { profile.set(OutputProfile.Feature.FilterCCITT); }
                        if (fil == 3) { profile.set(OutputProfile.Feature.FilterASCII85); }
                        if (fil == 4) { profile.set(OutputProfile.Feature.FilterASCIIHex); }
                        if (fil == 5) { profile.set(OutputProfile.Feature.FilterRLE); }
                        if (fil == 6) { profile.set(OutputProfile.Feature.FilterLZW); }
                        if (fil == 7) { profile.set(OutputProfile.Feature.FilterDCT); }
                        if (fil == 9) { profile.set(OutputProfile.Feature.FilterJPX); }
                        if (fil == 10) { profile.set(OutputProfile.Feature.FilterJBIG2); }
                    }
                }
                // This check runs whichever branch was taken above.
                if (((PDFStream)object).getDictionary().containsKey("F")) { profile.set(OutputProfile.Feature.FFilter); }
            }
        }
    }
