package org.galteza.pdf2;

    /** Dynamic property for the document's keywords */
    class JSMustangParser$1 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$1(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return pdf.getInfo().get("Keywords"); }
        /**
         * Returns the keywords value from before the write, so callers see the old value.
         */
        public Object set(Object value) { Object e = get(); pdf.setInfo("Keywords",value); return e; }
    }
