package org.galteza.pdf2;

    /** Dynamic property for the document's subject */
    class JSMustangParser$3 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$3(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return pdf.getInfo().get("Subject"); }
        /**
         * Captures the old subject before writing, so the previous value can be returned.
         */
        public Object set(Object value) { Object f = get(); pdf.setInfo("Subject",value); return f; }
    }
