/*
 * Scans objects in worker threads and records in the shared profiler's feature set which stream
 * filters they use. Each call to action inspects one object and ignores anything that is not a
 * stream. A stream either flags an unfiltered large typed stream or has each packed filter code
 * mapped to a feature, and any stream with an F entry is also flagged.
 */
package org.galteza.pdf2;

import org.galteza.pdf2.OutputProfile.Feature;
import org.galteza.util.Worker;

class FilterScanWorker extends Worker {

    final OutputProfiler profiler;

    FilterScanWorker(OutputProfiler profiler, int numworkers) {
        super(numworkers);
        this.profiler = profiler;
    }

    @Override
    public void action(final Object object, final int count) {
        PDFObject o = (PDFObject)object;
        if (o instanceof PDFStream) {
            PDFStream s = (PDFStream)o;
            int bits = PDFObject.filterCodes(s.getDict().get("Filter"));
            // An unfiltered stream is flagged only when it has a Type other than Metadata and a
            // Length above 200; otherwise the else branch runs with bits of zero and sets nothing.
            if (bits==0 && s.getDict().getName("Type")!=null && !s.getDict().getName("Type").equals("Metadata") && s.getDict().getNumber("Length").getInt()>200)
                profiler.features.set(Feature.FilterNoneOnLargeStream);
            else {
                // Each filter is packed into four bits
                while (bits>0) {
                    // The low nibble is read first, so bits of 0x31 sets FilterFlate and then
                    // FilterASCII85; nibbles 0x8 and 0xb to 0xe set no feature.
                    switch(bits&0xf) {
                    case 0x1:
                        profiler.features.set(Feature.FilterFlate);
                        break;
                    case 0x2:
                        profiler.features.set(Feature.FilterCCITT);
                        break;
                    case 0x3:
                        profiler.features.set(Feature.FilterASCII85);
                        break;
                    case 0x4:
                        profiler.features.set(Feature.FilterASCIIHex);
                        break;
                    case 0x5:
                        profiler.features.set(Feature.FilterRLE);
                        break;
                    case 0x6:
                        profiler.features.set(Feature.FilterLZW);
                        break;
                    case 0x7:
                        profiler.features.set(Feature.FilterDCT);
                        break;
                    case 0x9:
                        profiler.features.set(Feature.FilterJPX);
                        break;
                    case 0xa:
                        profiler.features.set(Feature.FilterJBIG2);
                        break;
                    case 0xf:
                        profiler.features.set(Feature.FilterUnknown);
                        break;
                    }
                    bits>>=4;
                }
            }
            if (s.getDict().containsKey("F")) {
                profiler.features.set(Feature.FFilter);
            }
        }
    }

}
