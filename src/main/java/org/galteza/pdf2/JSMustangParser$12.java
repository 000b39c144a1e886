package org.galteza.pdf2;

    /** Dynamic property for the document's author */
    class JSMustangParser$12 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$12(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return pdf.getInfo().get("Author"); }
        /**
         * Captures the old author before writing, so the previous value can be returned.
         */
        public Object set(Object value) { Object e = get(); pdf.setInfo("Author",value); return e; }
    }
