/*
 * Computes content digests for PDF arrays and dictionaries across a worker pool and groups
 * containers whose digests match. Each action call starts from one DigestEntry. It walks nested
 * direct containers on a local queue and hands indirect children back to the pool through enqueue.
 * A container that still reports children to digest is recorded in scan.undigested, while one with
 * none left is hashed into scan.digestMap. All shared state lives in the scan object; seen,
 * undigested and digestMap are each guarded by their own monitor.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galteza.util.Queue;
import org.galteza.util.Worker;

class DigestWorker extends Worker {
    /**
     * Shared by every thread of this worker; its digests array is indexed by thread id, so each
     * thread hashes with its own instance.
     */
    final DuplicateFinder.DigestScan scan;
    
    DigestWorker  (DuplicateFinder.DigestScan scan, int nthreads) {
        super(nthreads);
        this.scan = scan;
    }
    
    public void action(Object in, int threadid) throws IOException {
        Queue workspace = new Queue();
        workspace.push((DuplicateFinder.DigestEntry)in);
        while(workspace.size()>0){
            scan.processed++;
            DuplicateFinder.DigestEntry obj = (DuplicateFinder.DigestEntry)workspace.pop();
            // Wrappers are unwrapped only to inspect the underlying container; the entry itself,
            // not the unwrapped value, is what gets recorded below.
            PDFObject pobj = obj.value instanceof PDFWrapperObject ? ((PDFWrapperObject)obj.value).getValue() : obj.value;
            byte[] digest = null;
            if (pobj instanceof PDFArray) {
                PDFArray arr = (PDFArray)pobj;
                BitSet indices=null;
                // A null index set means no child still needs a digest, so the array can be hashed
                // from its contents now.
                if ((indices=arr.getDigestIndices())==null) {
                    // Have done all the children, so calculate hash
                    scan.digests[threadid].reset();
                    arr.updateDigest(scan.digests[threadid]);
                    digest = scan.digests[threadid].digest();
                    // Other worker threads can reach the same array, so the Digest entry is
                    // written under its monitor.
                    synchronized(arr) {
                        arr.setEntry("Digest", new PDFString(digest));
                    }
                    scan.modified=true;
                } else {
                    // Each set bit is the index of a child still needing a digest. A child not yet
                    // in the shared seen set goes to the pool if indirect and is walked on this
                    // thread if direct.
                    for(int j=indices.nextSetBit(0); j>=0;j=indices.nextSetBit(j+1)){
                        DuplicateFinder.DigestEntry newobj = new DuplicateFinder.DigestEntry(arr, j, arr.get(j));
                        synchronized(scan.seen) {
                            if (scan.seen.add(newobj.value)) {
                                // First time we've seen this object
                                if (newobj.value.isIndirect()){
                                    enqueue(newobj);
                                } else {
                                    workspace.push(newobj);
                                }
                            }
                            scan.total++;
                        }
                    }
                }
            } else if (pobj instanceof PDFDictionary) {
                PDFDictionary dict = (PDFDictionary)pobj;
                Map indices=null;
                if ((indices=dict.getDigestEntries())==null) {
                    // Have done all the children, so calculate hash
                    scan.digests[threadid].reset();
                    dict.updateDigest(scan.digests[threadid]);
                    digest = scan.digests[threadid].digest();
                    synchronized(dict) {
                        dict.put("Digest", new PDFString(digest));
                    }
                    scan.modified=true;
                } else for(Iterator it=indices.entrySet().iterator(); it.hasNext();){
                    Map.Entry entry = (Map.Entry)it.next();
                    DuplicateFinder.DigestEntry newobj = new DuplicateFinder.DigestEntry(dict, (String)entry.getKey(), (PDFObject)entry.getValue());
                    synchronized(scan.seen) {
                        if (scan.seen.add(newobj.value)) {
                            // First time we've seen this object
                            if (newobj.value.isIndirect()) {
                                enqueue(newobj);
                            } else {
                                workspace.push(newobj);
                            }
                            scan.total++;
                        }
                    }
                }
            } else {
                throw new IllegalStateException("Invalid digestable "+ pobj);
            }

            // A null digest means the container was walked in this pass rather than hashed.
            if(digest==null) {
                synchronized(scan.undigested) {
                    scan.undigested.add(obj);
                }
            } else {
                // BigInteger gives the digest bytes value-based equals and hashCode, which a raw
                // byte array lacks, so equal digests share one map key.
                BigInteger bi_digest = new BigInteger(digest);
                synchronized(scan.digestMap) {
                    // A map value stays a single DigestEntry until a second match arrives, then
                    // becomes a List of all matches; duplicateDigests collects keys with two or
                    // more.
                    Object o = scan.digestMap.get(bi_digest);
                    if (o == null){
                        // Definitely not a duplicate (yet). Keep track of it
                        scan.digestMap.put(bi_digest, obj);
                    } else {
                        // Not the first occurrence of this. So it is either
                        // the first occurrence of a duplicate set, or an additional occurrence
                        if (o instanceof List) {
                            ((List)o).add(obj);
                            scan.duplicateDigests.add(bi_digest);
                        } else {
                            // the first occurrence of a duplicate set.  This is our second, so add both
                            List<DuplicateFinder.DigestEntry> l = new ArrayList<DuplicateFinder.DigestEntry>();
                            l.add((DuplicateFinder.DigestEntry)o);
                            l.add(obj);
                            scan.digestMap.put(bi_digest, l);
                            scan.duplicateDigests.add(bi_digest);
                        }
                    }
                }
            }
            // Maps the processed fraction into the progress range, e.g. progressStart 0.2,
            // progressEnd 0.6, processed 5, total 10 gives 0.2 + 0.5 × 0.4 = 0.4.
            scan.progress.set( scan.progressStart + (float)scan.processed/scan.total*(scan.progressEnd - scan.progressStart));
        }
    }
}
