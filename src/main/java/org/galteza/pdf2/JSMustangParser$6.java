package org.galteza.pdf2;

    /** Dynamic property for the zoom of the document panel, as a percentage */
    class JSMustangParser$6 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$6(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * Panel zoom is a fraction; scripts see a percentage, so 1.5 reads as 150.
         */
        public Object get() { return new Float((parser.getViewer().getDocumentPanel(pdf).getZoom() * 100f)); }
        /**
         * Accepts any value whose string parses as a float; 150 sets zoom 1.5.
         */
        public Object set(Object value) { parser.getViewer().getDocumentPanel(pdf).setZoom(Float.parseFloat(value.toString()) / 100f); return null; }
    }
