package org.galteza.pdf2;

    /** Dynamic property for the document's creator */
    class JSMustangParser$13 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$13(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return pdf.getInfo().get("Creator"); }
        /**
         * Captures the old creator before writing, so the previous value can be returned.
         */
        public Object set(Object value) { Object e = get(); pdf.setInfo("Creator",value); return e; }
    }
