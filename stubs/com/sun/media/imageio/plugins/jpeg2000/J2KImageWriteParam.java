/*
 * Stand-in for com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam, the JPEG 2000
 * write parameters of Sun's JAI Image I/O plug-in, which no Maven registry serves.
 * The served jai-imageio-jpeg2000 class does the same work under its own package;
 * this class only gives it the Sun name that JpxOutputStream uses.
 */
package com.sun.media.imageio.plugins.jpeg2000;

public class J2KImageWriteParam extends com.github.jaiimageio.jpeg2000.J2KImageWriteParam {
}
