package org.galteza.pdf2;

    /** Dynamic property for the document's producer */
    class JSMustangParser$2 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$2(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * Defines only get, unlike the title, author and subject properties.
         */
        public Object get() { return pdf.getInfo().get("Producer"); }
    }
