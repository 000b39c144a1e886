package org.galteza.pdf2;

    /** Dynamic property for the "dirty" flag of the document panel */
    class JSMustangParser$14 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$14(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        public Object get() { return Boolean.valueOf(parser.getViewer().getDocumentPanel(pdf).isDirty()); }
        /**
         * Any value except null, false, a numeric zero or an empty string marks the panel dirty;
         * always returns null.
         */
        public Object set(Object value) { parser.getViewer().getDocumentPanel(pdf).setDirty(value != null && !Boolean.FALSE.equals(value) && !(value instanceof Number && ((Number)value).floatValue() == 0) && !value.equals("")); return null; }
    }
