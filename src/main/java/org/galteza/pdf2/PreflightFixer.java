package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

class PreflightFixer {
    
    public static class DefaultFontAction implements FontAction {
        private Map<String,PDFFont> fonts = new HashMap<>();
        protected DefaultFontAction() {
            // Load ZapfDingbats and Symbol from the bundled resources
            InputStream in = null;
            try {
                in = getClass().getResourceAsStream("resources/ZapfDingbats.otf");
                fonts.put("ZapfDingbats", new OpenTypeFont(in, 2));
            } catch (Exception e) {
                throw PDFObject.wrapException(e);
            } finally {
                try { in.close(); } catch(Exception e) {}
            }
            try {
                in = getClass().getResourceAsStream("resources/Symbol.otf");
                fonts.put("Symbol", new OpenTypeFont(in, 2));
            } catch (Exception e) {
                throw PDFObject.wrapException(e);
            } finally {
                try { in.close(); } catch(Exception e) {}
            }
        }
        public PDFFont getFont(String name) {
            return fonts.get(name);
        }
    }

    public static interface FontAction {
        /**
         * Return the font to use for the specified name
         */
        public PDFFont getFont(String name);
    }

    public static interface ColorAction {
        /**
         * Fix a Color.
         * @param cs the ColorSpace of the color in the object
         * @param comp the components of the bad color
         * @param returned the array to store the components of the replacement color in
         * @param isFill whether the color is a fill color
         * @return the ColorSpace of the replacement color
         */
        public ColorSpace fixColor(ColorSpace cs, float[] comp, float[] returned, boolean isFill);

        /**
         * Return the number of components the returned color space will have.
         * @param cs the ColorSpace supplied to fixColor
         * @param comp the components supplied to fixColor
         * @return the number of components of the space to be returned by fixColor
         */
        public int getNumComponents(ColorSpace cs, float[] comp);
    }
}
