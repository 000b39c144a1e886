package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.galteza.tiff.Tag;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.Langolier;

/**
 * This class assists with creating a JBIG2 compressed stream.
 * CCITT compressed streams are added with <code>addStream()</code> and
 * collected in a temporary TIFF file, which is converted to JBIG2 by an
 * external encoder every ten streams and when the <code>finish()</code>
 * method is called. The encoder is located with the "JBIG2.jbig2enc" property.
 */
final class Jbig2Compressor {

    private static String encoderProperty = "JBIG2.jbig2enc";
    
    /**
     * Static that returns true if it is likely that JBIG2 compression is available on this JVM.
     * Note that unexpected problems may occur - this simply reports whether it's worth trying.
     */
    static boolean isEncoderAvailable() {
        return PDF.getPropertyManager().getProperty(encoderProperty) != null;
    }
    
    private Tiff tiffWriter;
    private OutputStream output;
    private File tempFile;
    private List<PDFStream> pendingStreams;
    private TempFileCleaner cleaner;
    
    /**
     * Construct a Jbig2Compressor to compress one or more streams.
     * @throws RuntimeException if no property gives the path of the encoder binary.
     */ 
    Jbig2Compressor() throws IOException {
        if (!isEncoderAvailable()) {
            throw new RuntimeException("Unable to compress to JBIG2 stream: Encoder path not specified");
        }
        pendingStreams = new ArrayList<PDFStream>();        
        tempFile = File.createTempFile("jbig2enc", ".tif");
        tempFile.deleteOnExit();
        cleaner = new TempFileCleaner(tempFile);
        Langolier.cleanup(this, cleaner);
        output = new FileOutputStream(tempFile);
        tiffWriter = new Tiff(output);
    }

    /**
     * Add a stream of CCITT compressed data to be recompressed as JBIG2.
     * @param stream A stream whose Filter is CCITT
     * @throws IllegalArgumentException if the stream is not compressed with CCITT
     */
    void addStream(PDFStream stream) throws IOException {
        int filter = PDFObject.filterCodes(stream.getDict().get("Filter"));
        // 2 denotes the CCITT filter
        if (filter != 2) {
            throw new IllegalArgumentException("Stream not compressed with CCITT");
        }
        
        tiffWriter.addImage(toTiffImage(stream));
        pendingStreams.add(stream);
        
        // Encode in batches of ten streams
        if (pendingStreams.size() == 10) {
            encodeBatch();
            
            // The encodeBatch() method actually closes the Tiff file, ready
            // for reading into the encoder, so we'll have to recreate it.
            output = new FileOutputStream(tempFile);
            tiffWriter = new Tiff(output);
        }
    }

    private TiffImage toTiffImage(PDFStream stream) throws IOException {
        PDFDictionary parms = stream.getDict().getDictionary("DecodeParms");
        boolean blackIs1 = parms != null && parms.containsKey("BlackIs1") ? parms.getBoolean("BlackIs1").getValue() : false;
        int k = parms != null && parms.containsKey("K") ? parms.getNumber("K").intValue() : 0;
        boolean byteAlign = parms != null && parms.containsKey("EncodedByteAlign") ? parms.getBoolean("EncodedByteAlign").getValue() : false;
        int width = stream.getDict().getNumber("Width").intValue();
        int height = stream.getDict().getNumber("Height").intValue();
        
        // TIFF compression: 4 = CCITT T.6, 3 = CCITT T.4, 2 = CCITT modified Huffman (byte-aligned rows)
        int compression = k < 0 ? 4 : k > 0 || !byteAlign ? 3 : 2;
        // TIFF photometric interpretation: 0 = WhiteIsZero, 1 = BlackIsZero
        int photometric = blackIs1 ? 0 : 1;
        TiffImage image = new TiffImage(stream.getRawData(), width, height, compression, photometric, new int[] { 1 }, false);
        if (byteAlign && compression == 3) {
            image.setTagInt(Tag.T4Options, 4);
        }
        return image;
    }
    
    /**
     * Call this method when all streams have been added
     * in order to complete the compression.
     */
    void finish() throws IOException {
        if (pendingStreams.size() > 0) {
            encodeBatch(); // also closes the TIFF writer and its output
        } else {
            tiffWriter.close();
            output.close();
        }
        cleaner.run();
        Langolier.remove(cleaner);
        cleaner = null;
        tempFile = null;
    }

    // Closes the TIFF file, runs the encoder over it, replaces the content
    // of the pending streams with the JBIG2 output and clears the list.
    private void encodeBatch() throws IOException {
        // Close the TIFF file
        tiffWriter.close();
        output.close();
        
        // Call the encoder
        String property = PDF.getPropertyManager().getProperty(encoderProperty);
        if (pendingStreams.size() == 1) {
            String[] cmd = new String[] { property, "-S", "-p", tempFile.getCanonicalPath() };
            Process process = Runtime.getRuntime().exec(cmd);
            PDFStream pdfStream = pendingStreams.get(0);
            
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            PDFObject.copyStream(new BufferedInputStream(process.getInputStream()), data);
            int result = -1;
            try {
                result = process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.destroy();
            }
            if (result != 0) {
                BufferedInputStream es = new BufferedInputStream(process.getErrorStream());
                ByteArrayOutputStream eos = new ByteArrayOutputStream();
                PDFObject.copyStream(es, eos);
                byte[] ba = eos.toByteArray();
                for (int i=0;i<ba.length;i++) {
                    if (ba[i] == '\r' || ba[i] == '\n') {
                        ba[i] = ' ';
                    }
                }
                cleaner.run();
                Langolier.remove(cleaner);
                throw new IOException("Failed converting JBIG2: "+property+": \""+PDFObject.fromBytes(ba)+"\"");
            }
            pdfStream.getDict().remove("DecodeParms");
            pdfStream.getDict().put("Filter", new PDFName("JBIG2Decode"));
            PDFStreamWriter out = new PDFStreamWriter(pdfStream);
            PDFObject.copyStream(new ByteArrayInputStream(data.toByteArray()), out.getRawOutputStream());
            out.finish();
        } else {
            File file = File.createTempFile("jbig2out", "");
            file.deleteOnExit();
            String filename = file.getCanonicalPath();
            String[] cmd = new String[] { property, "-S", "-s", "-p", "-b", filename, tempFile.getCanonicalPath() };
            int result = -1;

            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream eos = new ByteArrayOutputStream();
            PDFObject.copyStream(new BufferedInputStream(process.getInputStream()), eos);
            try {
                result = process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.destroy();
            }
            if (result != 0) {
                file.delete();
                new File(filename+".sym").delete();
                for (int i=0;i<pendingStreams.size();i++) {
                    new File(filename+"."+new DecimalFormat("0000").format(i)).delete();
                }
                byte[] ba = eos.toByteArray();
                for (int i=0;i<ba.length;i++) {
                    if (ba[i] == '\r' || ba[i] == '\n') {
                        ba[i] = ' ';
                    }
                }
                cleaner.run();
                Langolier.remove(cleaner);
                throw new IOException("Failed converting JBIG2: "+property+": \""+PDFObject.fromBytes(ba)+"\"");
            }
            process.destroy();

            File globalsFile = new File(filename+".sym");
            PDFStream globals = new PDFStream();
            InputStream in = new BufferedInputStream(new FileInputStream(globalsFile));
            PDFStreamWriter out = new PDFStreamWriter(globals);
            try {
                PDFObject.copyStream(in, out.getRawOutputStream());
                out.finish();
            } finally {
                in.close();
            }
            globalsFile.delete();
            DecimalFormat format = new DecimalFormat("0000");
            for (int i=0;i<pendingStreams.size();i++) {
                PDFStream pdfStream = pendingStreams.get(i);
                pdfStream.getDict().remove("DecodeParms");
                pdfStream.getDict().getOrCreateDictionary("DecodeParms").put("JBIG2Globals", globals);
                pdfStream.getDict().put("Filter", new PDFName("JBIG2Decode"));
                File streamFile = new File(filename+"."+format.format(i));
                in = new BufferedInputStream(new FileInputStream(streamFile));
                out = new PDFStreamWriter(pdfStream);
                try {
                    PDFObject.copyStream(in, out.getRawOutputStream());
                    out.finish();
                } finally {
                    in.close();
                }
                streamFile.delete();
            }
            file.delete();
        }
        pendingStreams.clear();
    }
        
    private static class TempFileCleaner implements Runnable {
        File file;
        TempFileCleaner(File f) {
            file = f;
        }
        public void run() {
            if (file != null) {
                file.delete();
            }
        }
    }
    
}
