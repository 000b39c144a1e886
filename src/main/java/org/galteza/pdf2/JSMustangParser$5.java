package org.galteza.pdf2;

    /** Dynamic property for the "pagelayout" option */
    class JSMustangParser$5 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$5(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * A missing option reads as an empty string rather than null.
         */
        public Object get() { Object o = pdf.getOption("pagelayout"); return o == null ? "" : o; }
        /**
         * Always returns an empty string, not the previous layout.
         */
        public Object set(Object value) { pdf.setOption("pagelayout",value); return ""; }
    }
