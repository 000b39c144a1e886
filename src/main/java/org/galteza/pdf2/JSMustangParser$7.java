package org.galteza.pdf2;

    /** Dynamic property for the number of pages */
    class JSMustangParser$7 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$7(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * Read-only; the int count is autoboxed on each read.
         */
        public Object get() { return pdf.getNumberOfPages(); }
    }
