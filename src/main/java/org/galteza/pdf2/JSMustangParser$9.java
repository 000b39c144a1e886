package org.galteza.pdf2;

    /** Dynamic property for the number of form fields */
    class JSMustangParser$9 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$9(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * Counted on each read, so it follows fields that are added or removed.
         */
        public Object get() { return Integer.valueOf(pdf.getForm().getElements().size()); }
    }
