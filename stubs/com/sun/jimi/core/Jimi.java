/*
 * Stand-in for com.sun.jimi.core.Jimi of Sun's Jimi image library, which no registry
 * serves. Only createTypedJimiWriter, handing on to javax.imageio.
 */
package com.sun.jimi.core;

import javax.imageio.ImageIO;

public class Jimi {

    /**
     * A writer for an image format, named as a MIME type ("image/png") or a format name
     * or file extension ("png").
     * @throws JimiException if javax.imageio has no writer for the format
     */
    public static JimiWriter createTypedJimiWriter(String typeID) throws JimiException {
        String format = typeID.toLowerCase();
        if (format.startsWith("image/"))
            format = format.substring(6);
        if (!ImageIO.getImageWritersByFormatName(format).hasNext() && !ImageIO.getImageWritersBySuffix(format).hasNext())
            throw new JimiException("No writer for image type " + typeID);
        return new JimiWriter(format);
    }
}
