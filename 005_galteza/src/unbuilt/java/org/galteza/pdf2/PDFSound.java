package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * <p>A class representing sound in a PDF document.</p>
 */
public final class PDFSound extends PDFStream {
    
    PDFSound(PDFStream base) {
        initFrom(base,false);
    }

    /**
     * Create a PDFSound object from an InputStream, loading the audio
     * from the InputStream.
     * PCM wave data is read directly, anything else is passed to
     * <code>javax.sound.sampled.AudioSystem</code>.
     */ 
    public PDFSound(InputStream wavein) throws IOException {
        getDictionary().put("Type", new PDFName("Sound"));
        loadAudio(wavein);
    }
    
    private void loadAudio(InputStream in) throws IOException {
        // Load a wave-format file  
        in = new BufferedInputStream(in);
        in.mark(40);

        byte[] b = new byte[36]; // enough for everything
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)in.read();
        }
        boolean done = false;
        int c = 0;                // Number of channels
        int r = 0;                // rate (12025Hz, 22050Hz, etc)
        int s = 0;                // sample size (8, 16 bits)
        int bos = 0;              // 0 if 16-bit little-endian samples need swapping, otherwise 1
        if (PDFObject.toAscii(b, 0, 4).equals("RIFF") && PDFObject.toAscii(b, 8, 8).equals("WAVEfmt ")) {
            int i = 20;           // b[i] is here
            int formatc = ((b[i+1]&255)<<8) + (b[i]&255);
            i += 2;
            c = ((b[i+1]&255)<<8) + (b[i]&255);
            i += 2;
            r = ((b[i+3]&255)<<24) + ((b[i+2]&255)<<16) + ((b[i+1]&255)<<8) + (b[i]&255);
            i += 10;
            s = ((b[i+1]&255)<<8) + (b[i]&255);
            getDictionary().put("R", PDFNumber.valueOf(r));
            getDictionary().put("C", PDFNumber.valueOf(c));
            getDictionary().put("B", PDFNumber.valueOf(s));
            if (formatc==1) {
                // PCM format, so we can continue
                getDictionary().put("E", new PDFName(s==8 ? "Raw" : "Signed"));

                PDFStreamWriter pdfout = new PDFStreamWriter(this);
                OutputStream out = pdfout.getOutputStream();
                
                for (i = 0; i < 8 ; i++) {
                    in.read();
                }
                if (s==8) {
                    PDFObject.copy(in, out);
                } 
                else {
                    // Swap each pair of bytes to convert to big-endian
			        for (int c1; ((c = in.read()) >= 0) && ((c1 = in.read()) >= 0); ) {
			          out.write(c1);
                out.write(c);
				    }
            }
			      in.close();
            out.close();
          pdfout.finish();
          done = true;
        }
      }
        
        if (!done) {
        	in.reset();
        	try {
        		AudioInputStream ain = AudioSystem.getAudioInputStream(in);
        		AudioFormat format = ain.getFormat();
        		c = format.getChannels();
        		r = Math.round(format.getSampleRate());
        		s = format.getSampleSizeInBits();
        		bos = s==16 && !format.isBigEndian() ? 0 : 1;
        		getDictionary().put("C", PDFNumber.valueOf(c));
        		getDictionary().put("R", PDFNumber.valueOf(r));
        		getDictionary().put("B", PDFNumber.valueOf(s));
        		if (format.getEncoding()==AudioFormat.Encoding.ALAW) {
        			getDictionary().put("E", new PDFName("ALaw"));
        		}
        		else if (format.getEncoding()==AudioFormat.Encoding.ULAW) {
        			getDictionary().put("E", new PDFName("muLaw"));
        		}
        		else if (format.getEncoding()==AudioFormat.Encoding.PCM_SIGNED){
        			getDictionary().put("E", new PDFName("Signed"));
        		}
        		else if (format.getEncoding()==AudioFormat.Encoding.PCM_UNSIGNED){
        			getDictionary().put("E", new PDFName("Raw"));
        		}
        		PDFStreamWriter pdfout = new PDFStreamWriter(this);
        		OutputStream out = pdfout.getOutputStream();
        		
        		if (bos==0) { // wrong endian
        			for (int c1; ((c = ain.read()) >= 0) && ((c1 = ain.read()) >= 0); ) {
        				out.write(c1);
        				out.write(c);
        			}
        		}
        		else {
        			PDFObject.copy(ain, out);
        		}        		
        		in.close();
        		out.close();
        		pdfout.finish();
        	}
      catch (UnsupportedAudioFileException e) {
    	  RuntimeException throwme = new IllegalArgumentException("Unable to extract audio from InputStream");
          try {
              throwme.initCause(e);
          }
          catch (Throwable t) {
          }
          throw throwme;
      }
     }
    }
    
    /**
     * Return the rate of the audio, in samples per second
     */
    public int getRate() {
        return getDictionary().getNumber("R").intValue();
    }
    
    /**
     * Return the raw audio contained in this Audio object
     * as an AudioInputStream object.
     */ 
    public AudioInputStream getAudioInputStream() {
        return new AudioInputStream(getStream(), createAudioFormat(), -1);
    }
    
    private AudioFormat createAudioFormat() {
        PDFNumber channelsnum = getDictionary().getNumber("C");
        int channels = channelsnum==null ? 1 : channelsnum.intValue();
        PDFNumber bitsnum = getDictionary().getNumber("B");
        int bits = bitsnum==null ? 8 : bitsnum.intValue();
        PDFName encoding = getDictionary().getName("E");
        AudioFormat.Encoding enc;
        if (encoding==null || encoding.is("Raw")) {
        	enc = AudioFormat.Encoding.PCM_UNSIGNED;
        }
        else if (encoding.is("Signed")) {
        	enc = AudioFormat.Encoding.PCM_SIGNED;
        }
        else if (encoding.is("muLaw")) {
        	enc = AudioFormat.Encoding.ULAW;
        }
        else if (encoding.is("ALaw")) {
        	enc = AudioFormat.Encoding.ALAW;
        }
        else {
        	throw new IllegalStateException("Unknown encoding " + encoding.getValue());
        }
        int sampleRate = getRate();
        return new AudioFormat(
            enc,
            sampleRate,
            bits,
            channels,
            (bits * channels + 7)>>3,
            sampleRate,
            true);
    }

    /**
     * Always returns <code>"Unknown"</code>.
     */
    public String getType() {
        return "Unknown";
    }
    
    /**
     * Returns an InputStream containing the raw sampling data.
     */
    public InputStream getStream() {
        return openStream();
    }

    /**
     * Sets the metadata of this stream's dictionary.
     */
    public void setMetaData(String metaData) {
        getDictionary().setMetaData(metaData);
    }

    /**
     * Returns a Reader for the metadata of this stream's dictionary.
     */
    public Reader getMetaData() throws IOException {
        return getDictionary().getMetaData();
    }

    /**
     * Returns a simple string representation of this sound, for
     * debugging only
     */
    public String toString() {
        return "<sound rate=\"" + getRate() + "\"/>";
    }

    /**
     * Discards this stream if no writer is attached to it.
     */
    public void close() {
        if (getStreamWriter()==null) {
            discard();
        }
    }

}
