package org.galteza.pdf2;

    /** Dynamic property for the page number shown in the document panel */
    class JSMustangParser$8 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$8(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return parser.getViewer().getDocumentPanel(pdf).getPageNumber(); }
        /**
         * Parsed as a float and then truncated, so "3.7" sets page 3; non-numeric text throws
         * NumberFormatException.
         */
        public Object set(Object value) { parser.getViewer().getDocumentPanel(pdf).setPageNumber((int)Float.parseFloat(value.toString())); return null; }
    }
