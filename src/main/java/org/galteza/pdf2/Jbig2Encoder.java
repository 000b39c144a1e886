/*
 * Re-encodes CCITT-compressed image streams as JBIG2 by writing them as pages of a temporary TIFF
 * file and running the external program named by the JBIG2.jbig2enc property on that file. Calls
 * must run in this order: the constructor, then addImage for each stream, then finish once. Every
 * tenth added image triggers a batch, and finish handles whatever remains. A batch of one takes
 * the JBIG2 data from the program's standard output. A larger batch reads a shared symbol
 * dictionary and numbered page files, and attaches the dictionary to every stream as JBIG2Globals;
 * each stream's data is replaced in place and its Filter set to JBIG2Decode.
 */
package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.Langolier;

/**
 * <p>This class wraps the external "jbig2enc" command line utility, and
 * re-encodes CCITT compressed image streams as JBIG2 using that utility.</p>
 */
final class Jbig2Encoder {
    /**
     * TIFF writer for the current batch; after each batch it is replaced by a new one on the same
     * temp file.
     */
    private Tiff tiff;
    private OutputStream output;
    private File tempFile;
    /**
     * Streams whose pages are in the current TIFF, in page order; index i matches the numeric
     * suffix of the program's page output file.
     */
    private List<PDFStream> pendingImages;
    private TempFileDeleter deleter;
    private static String encoderProperty = "JBIG2.jbig2enc";
    
    /**
     * Test whether an encoder is available
     */
    static boolean isEncoderAvailable() {
        // Only checks that the property is set, not that the program exists or can run.
        return PDF.getPropertyManager().getProperty(encoderProperty) != null;
    }
    
    /**
     * Construct a new Jbig2Encoder object
     * @throws RuntimeException if the path to the encoder was not specified
     */
    Jbig2Encoder() throws IOException {
        if (!isEncoderAvailable()) {
            throw new RuntimeException("Unable to compress to JBIG2 stream: Encoder path not specified");
        }
        this.pendingImages = new ArrayList<PDFStream>();
        // One temp file is reused for every batch; deleteOnExit still removes it at JVM exit if
        // finish never runs.
        this.tempFile = File.createTempFile("jbig2enc", ".tif");
        this.tempFile.deleteOnExit();
        this.deleter = new TempFileDeleter(tempFile);
        Langolier.cleanup(this, this.deleter);
        this.output = new FileOutputStream(tempFile);
        this.tiff = new Tiff(output);
    }
    
    /**
     * Add another CCITT compressed image to the encoder.
     */
    void addImage(PDFStream stream) throws IOException {
        // Rejects any stream whose Filter code is not 2, which the message treats as CCITT; a
        // rejected stream is left untouched.
        if (PDFObject.filterCodes(stream.getDict().get("Filter")) != 2) {
            throw new IllegalArgumentException("Stream not compressed with CCITT");
        }
        tiff.addImage(buildTiffImage(stream));
        pendingImages.add(stream);
        if (pendingImages.size() == 10) { // Process in batches
            encodeBatch();
            // A new FileOutputStream on the same file truncates it, so the next batch starts from
            // an empty TIFF.
            output = new FileOutputStream(tempFile);
            tiff = new Tiff(output);
        }
    }
    
    private TiffImage buildTiffImage(PDFStream stream) throws IOException {
        PDFDictionary params = stream.getDict().getDictionary("DecodeParms");
        // Missing DecodeParms or missing keys default to BlackIs1 false, K 0 and EncodedByteAlign
        // false, which gives compression 3 and photometric 1.
        boolean blackIs1 = params != null && params.has("BlackIs1") ? params.getBoolean("BlackIs1").getValue() : false;
        int k = params != null && params.has("K") ? params.getNumber("K").intValue() : 0;
        boolean byteAlign = params != null && params.has("EncodedByteAlign") ? params.getBoolean("EncodedByteAlign").getValue() : false;
        int w = stream.getDict().getNumber("Width").intValue();
        int h = stream.getDict().getNumber("Height").intValue();
        // TIFF compression 4/3/2 for CCITT Group 4, Group 3, Group 3 1D with byte-aligned rows; photometric 0/1 for WhiteIsZero/BlackIsZero
        TiffImage tim = new TiffImage(stream.getRawData(), w, h, k < 0 ? 4 : (k > 0 || !byteAlign ? 3 : 2), blackIs1 ? 0 : 1, new int[]{1}, false);
        // Byte-aligned rows with K > 0 keep compression 3 and add T4Options; for example K=0 with
        // EncodedByteAlign true gives compression 2, while K=-1 gives 4 whatever the alignment.
        if (byteAlign && k > 0) {
            tim.setTagInt(Tag.T4Options, 4);
        }
        return tim;
    }
    
    void finish() throws IOException {
        // When images are pending, encodeBatch closes the TIFF and its stream; otherwise they are
        // closed here before the file is deleted.
        if (pendingImages.size() > 0) {
            encodeBatch();
        } else {
            tiff.close();
            output.close();
        }
        // Deletes the temp file now and drops the Langolier registration; tempFile and deleter are
        // cleared afterwards, so the encoder can't be used again.
        deleter.run();
        Langolier.remove(deleter);
        deleter = null;
        tempFile = null;
    }
    
    private void encodeBatch() throws IOException {
        // Closing first completes the TIFF on disk before the external program reads it.
        tiff.close();
        output.close();
        String exec = PDF.getPropertyManager().getProperty(encoderProperty);
        Process proc;
        // Stays -1 if waitFor is interrupted, so an interruption takes the failure path.
        int r = -1;
        if (pendingImages.size() == 1) {
            // Single image: the JBIG2 data comes back on standard output, and no symbol dictionary
            // file is involved.
            String[] cmd = new String[]{exec, "-S", "-p", tempFile.getCanonicalPath()};
            proc = Runtime.getRuntime().exec(cmd);
            PDFStream stream = pendingImages.get(0);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Standard output is drained before waitFor; otherwise the process could block on a
            // full pipe and never exit.
            PDFObject.copyStream(new BufferedInputStream(proc.getInputStream()), data);
            try {
                r = proc.waitFor();
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag and kills the process; r is still -1, so
                // the error branch below throws.
                Thread.currentThread().interrupt();
                proc.destroy();
            }
            if (r != 0) {
                // Something went wrong, try to read the error and die
                BufferedInputStream bis = new BufferedInputStream(proc.getErrorStream());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PDFObject.copyStream(bis, baos);
                byte[] d = baos.toByteArray();
                // Line breaks become spaces so the tool's message stays on one line in the
                // exception text.
                for (int i=0;i<d.length;i++) {
                    if (d[i] == '\r' || d[i] == '\n') {
                        d[i] = ' ';
                    }
                }
                // The temp file is deleted before throwing; the pending stream is not modified and
                // keeps its CCITT data.
                deleter.run();
                Langolier.remove(deleter);
                throw new IOException("Failed converting JBIG2: "+exec+": \""+PDFObject.fromBytes(d)+"\"");
            }
            // The CCITT decode parameters don't apply to JBIG2 data, so they are removed as the
            // filter changes.
            stream.getDict().remove("DecodeParms");
            stream.getDict().put("Filter", new PDFName("JBIG2Decode"));
            // The program's output replaces the stream's raw data; writer.finish completes the
            // write.
            PDFStreamWriter writer = new PDFStreamWriter(stream);
            PDFObject.copyStream(new ByteArrayInputStream(data.toByteArray()), writer.getRawOutputStream());
            writer.finish();
        } else {
            // Multi-image batch: the program writes files named from this path, e.g. path.sym for
            // the symbol dictionary and path.0000, path.0001 and so on for the pages.
            File ftiffOut = File.createTempFile("jbig2out", "");
            ftiffOut.deleteOnExit();
            String tiffOut = ftiffOut.getCanonicalPath();
            String[] cmd = new String[]{exec, "-S", "-s", "-p", "-b", tiffOut, tempFile.getCanonicalPath()};
            // Standard error is merged into standard output so one drained buffer holds any error
            // text.
            proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PDFObject.copyStream(new BufferedInputStream(proc.getInputStream()), baos);
            try {
                r = proc.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                proc.destroy();
            }
            if (r != 0) {
                // Something went wrong, report the tool's output, remove what it wrote and die
                byte[] d = baos.toByteArray();
                proc.destroy();
                ftiffOut.delete();
                // Removes each file the program may have written, e.g. with three images path.sym
                // plus path.0000 to path.0002.
                new File(tiffOut+".sym").delete();
                for (int i=0;i<pendingImages.size();i++) {
                    new File(tiffOut+"."+new DecimalFormat("0000").format(i)).delete();
                }
                for (int i=0;i<d.length;i++) {
                    if (d[i] == '\r' || d[i] == '\n') {
                        d[i] = ' ';
                    }
                }
                deleter.run();
                Langolier.remove(deleter);
                throw new IOException("Failed converting JBIG2: "+exec+": \""+PDFObject.fromBytes(d)+"\"");
            }
            
            proc.destroy();
            // Load the symbol dictionary
            File fsymdict = new File(tiffOut+".sym");
            // One globals stream is created per batch and shared by reference across every page
            // stream in it.
            PDFStream globals = new PDFStream();
            BufferedInputStream symbol = new BufferedInputStream(new FileInputStream(fsymdict));
            PDFStreamWriter writer = new PDFStreamWriter(globals);
            try {
                PDFObject.copyStream(symbol, writer.getRawOutputStream());
                writer.finish();
            } finally {
                symbol.close();
            }
            fsymdict.delete();
            
            // Then load all the pages
            DecimalFormat format = new DecimalFormat("0000");
            for (int i=0;i<pendingImages.size();i++) {
                PDFStream stream = pendingImages.get(i);
                stream.getDict().remove("DecodeParms");
                // DecodeParms is removed and then recreated, so its only entry is JBIG2Globals.
                stream.getDict().getOrCreateDictionary("DecodeParms").put("JBIG2Globals", globals);
                stream.getDict().put("Filter", new PDFName("JBIG2Decode"));
                // Page i comes from its four-digit suffix file; for example, the tenth image of a
                // full batch (index 9) reads path.0009.
                File fpageImage = new File(tiffOut+"."+format.format(i));
                BufferedInputStream pageImage = new BufferedInputStream(new FileInputStream(fpageImage));
                writer = new PDFStreamWriter(stream);
                try {
                    PDFObject.copyStream(pageImage, writer.getRawOutputStream());
                    writer.finish();
                } finally {
                    pageImage.close();
                }
                fpageImage.delete();
            }
            
            // The base file made by createTempFile is deleted last, after the symbol and page
            // files.
            ftiffOut.delete();
        }
        // Clearing the list lets addImage count the next batch from zero.
        pendingImages.clear();
    }
    
    /**
     * Deletes one file when run; the null check lets run be called when no file is set.
     */
    private static class TempFileDeleter implements Runnable {
        File file;
        TempFileDeleter(File file) {
            this.file = file;
        }
        public void run() {
            if (file != null)
                file.delete();
        }
    }
}
