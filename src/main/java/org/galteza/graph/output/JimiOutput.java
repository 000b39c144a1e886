package org.galteza.graph.output;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.util.ColorReducer;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.graph.Graph;

/**
 * <b>JimiOutput</b> is a subclass of {@link org.galteza.graph.output.ImageOutput ImageOutput}.<p>
 * It differs in two ways, firstly, you may optionaly specify a number of
 * colors to use in an image.
 * Secondly, all images are written to an OutputStream rather than a file.
 */
public class JimiOutput extends ImageOutput {

    private OutputStream os;
    private int ncolors;
    private String format;

    /**
     * Create a new JimiOutput with a specified width and height in pixels
     * @param w the width of the image to generate
     * @param h the height of the image to generate
     * @param format a string specifying the Jimi image format
     * @param os the OutputStream that will receive the image data when <b>render</b> 
     * is called.
     */    
    public JimiOutput(int w, int h, String format, OutputStream os) {
        this(w, h, Color.white, 0, format, os);
    }
    /**
     * Create a new JimiOutput with a specified width, height and number of colors (to use
     * a subset of colors as used in the Graph). 
     * @param w the width of the image to generate
     * @param h the height of the image to generate
     * @param bg the background color of the image
     * @param ncolors the number of colors to use, or 0 for as many colors as the storage format
     * will allow. Specifying this option as anything other than 0 will trigger a call to
     * <b>ColorReducer.getColorReducedImage</b>.
     * @param format a string specifying the Jimi image format
     * @param os the OutputStream that will receive the image data when <b>render</b> 
     * is called.
     */
    public JimiOutput(int w, int h, Color bg, int ncolors, String format, OutputStream os) {
        super(w, h, bg);
        this.format = format;
        this.ncolors = ncolors;
        this.os = os;
    }

    public void render(Graph graph) throws IOException {
        // Draws the graph into image first; the colour reduction and writing below work on that
        // result.
        super.render(graph);
        try {
            if (ncolors != 0)
                image = (new ColorReducer(ncolors, false)).getColorReducedImage(image);
            JimiWriter writer = Jimi.createTypedJimiWriter(format);
            writer.setSource(image);
            // os is not closed by this method; the caller keeps ownership of the stream.
            writer.putImage(os);
        } catch (JimiException e) {
            // Jimi failures surface as IOException so callers handle a single exception type. Only
            // the message text is kept, not the cause.
            throw new IOException(e.toString());
        } finally {
            // Runs whether or not an exception is thrown above.
            g.dispose();
        }
    }
}
