package org.galteza.pdf2;

    /** Dynamic property for the document's title */
    class JSMustangParser$4 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$4(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return pdf.getInfo().get("Title"); }
        /**
         * Captures the old title before writing, so the previous value can be returned.
         */
        public Object set(Object value) { Object e = get(); pdf.setInfo("Title",value); return e; }
    }
