/*
 * Decodes a JBIG2 image by running the external decoder named by the JBIG2.jbig2dec property, and
 * reads its PBM output back with every bit inverted. Nothing runs at construction. The first read
 * call triggers runDecoder, which writes the encoded data and any globals stream to temp files,
 * runs the process, skips the PBM header and saves the bitmap to an output file named after the
 * document and object. A later instance for the same object finds that file readable and reuses it
 * instead of decoding again. close() only releases the reader on the output file.
 */
package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.galteza.util.BackedInputStream;
import org.galteza.util.CountingOutputStream;

/**
 * Stream that decodes a JBIG2 encoded image, using the external
 * jbig2dec tool. The decoded bitmap is returned with its bits inverted.
 */
final class JBIG2InputStream extends InputStream {

    JBIG2InputStream(InputStream in, PDFStream owner, PDFStream globals) {
        this.source = in;
        this.globals = globals;
        this.debug = PDF.hasProperty("JBIG2");
        String docid = owner.getDocument().getDocumentID(false);
        // The document id is put into file names only if it is non-empty and made of letters,
        // digits, '-' or '_'; otherwise the document's hash code in hex is used instead.
        if (docid == null || !isFileNamePart(docid)) {
            docid = Integer.toHexString(owner.getDocument().hashCode());
        }
        XRefTable xref = owner.getDocument().getXref();
        String tempdir = System.getProperty("java.io.tmpdir");
        // File names combine the document part with the object and generation numbers (object 12,
        // generation 0 gives a suffix of -12-0), so each stream of a document gets its own input
        // and output files.
        this.outputFile = new File(tempdir+"/jbig2out."+docid+"-"+xref.findEntry(owner).getObjNum()+"-"+xref.findEntry(owner).getGen());
        this.inputFile = new File(tempdir+"/jbig2in."+docid+"-"+xref.findEntry(owner).getObjNum()+"-"+xref.findEntry(owner).getGen());
        if (globals != null) {
            this.globalsFile = new File(tempdir+"/jbig2in."+docid+"-"+xref.findEntry(globals).getObjNum()+"-"+xref.findEntry(globals).getGen());
        } else {
            // Without globals the name ends in -0, and runDecoder creates an empty file there,
            // because the decoder is always given two input paths.
            this.globalsFile = new File(tempdir+"/jbig2in."+docid+"-0");
        }
    }

    private void runDecoder() throws IOException {
        // A readable output file means this stream was already decoded, so the copy and the
        // process are skipped and only the reader is opened.
        if (!outputFile.canRead()) {
            Process p = null;
            try {
                String path = PDF.getPropertyManager().getProperty("JBIG2.jbig2dec");
                if (path == null) {
                    throw new IOException("Unable to parse JBIG2 stream: Decoder path not specified");
                }

                // The encoded bytes are copied out in full before the process starts, because the
                // command passes the decoder file paths, not data.
                OutputStream out = new CountingOutputStream(new FileOutputStream(inputFile));
                try {
                    PDFObject.copyStream(source, out);
                    source.close();
                } finally {
                    out.close();
                }
                if (!debug) {
                    inputFile.deleteOnExit();
                }

                if (globals != null) {
                    out = new CountingOutputStream(new FileOutputStream(this.globalsFile));
                    // source is reassigned to the globals stream, so this close and the later
                    // source.close() act on that stream.
                    source = globals.getDecodedStream();
                    PDFObject.copyStream(source, out);
                    source.close();
                    out.close();
                } else {
                    this.globalsFile.createNewFile();
                }
                if (!debug) {
                    this.globalsFile.deleteOnExit();
                }
                // The decoder gets the globals file, then the page file, and writes PBM to
                // standard output ('-o -'), which is read below.
                String cmd[] = { path, globalsFile.getAbsolutePath(), inputFile.getAbsolutePath(), "-t", "pbm", "-o", "-" };
                if (debug) {
                    System.out.println("jbig2dec: Running "+Arrays.asList(cmd));
                }
                p = Runtime.getRuntime().exec(cmd);
                InputStream in = new BufferedInputStream(p.getInputStream());
                int ch;
                // skip the first two header lines of the PBM output
                while ((ch = in.read()) != '\n' && ch >= 0);
                while ((ch = in.read()) != '\n' && ch >= 0);
                if (ch < 0) {
                    // no output, so report the decoder's error output
                    in = new BufferedInputStream(p.getErrorStream());
                    ByteArrayOutputStream err = new ByteArrayOutputStream();
                    PDFObject.copyStream(in, err);
                    byte[] errb = err.toByteArray();
                    for (int i=0; i<errb.length; i++) {
                        if (errb[i]=='\r' || errb[i]=='\n') {
                            errb[i]=' ';
                        }
                    }
                    throw new IOException("Failed converting JBIG2: jbig2dec: \""+PDFObject.fromBytes(errb)+"\"");
                }
                // What follows the two header lines is the raw bitmap; it is saved to outputFile
                // so that this and later instances can read it back.
                out = new CountingOutputStream(new FileOutputStream(outputFile));
                PDFObject.copyStream(in, out);
                source.close();
                out.close();
                if (!debug) {
                    outputFile.deleteOnExit();
                    // Outside debug mode the input files are deleted at once, while the output
                    // file stays until the JVM exits so it can be reused.
                    globalsFile.delete();
                    inputFile.delete();
                }
                try {
                    p.waitFor();
                } catch(InterruptedException e) {
                }
            } catch(IOException e) {
                throw e;
            } finally {
                if (p != null) {
                    p.destroy();
                    p.getOutputStream().close();
                    p.getInputStream().close();
                    p.getErrorStream().close();
                }
                close();
            }
        }
        // Reached both after a fresh decode and when the output file already existed.
        decoded = BackedInputStream.getInstance(outputFile);
    }

    public int read() throws IOException {
        if (decoded == null) {
            runDecoder();
        }
        int b = decoded.read();
        // PBM stores black as 1, so each byte is complemented (0x0F becomes 0xF0); the -1 end
        // marker passes through unchanged.
        return b < 0 ? b : ~b & 0xFF;
    }

    public int read(byte[] buf) throws IOException {
        return read(buf, 0,buf.length);
    }

    public int read(byte[] buf, int off,int len) throws IOException {
        if (decoded == null) {
            runDecoder();
        }
        int r = decoded.read(buf, off,len);
        for (int i=0;i<r;i++) {
            // Only the r bytes actually read are inverted in place; when r is -1 the loop does
            // nothing.
            buf[off+i] = (byte)~buf[off+i];
        }
        return r;
    }

    public void close() throws IOException {
        if (decoded != null) {
            decoded.close();
            decoded = null;
        }
    }

    protected void finalize() throws Exception {
        close();
    }

    File getOutputFile() { return outputFile; }

    private static boolean isFileNamePart(String s) {
        for (int i=0;i<s.length();i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '_') {
                return false;
            }
        }
        // An empty string passes the loop but is rejected here.
        return s.length() > 0;
    }

    private InputStream source;
    private InputStream decoded;
    private PDFStream globals;
    private File inputFile,globalsFile,outputFile;
    private boolean debug;
}
