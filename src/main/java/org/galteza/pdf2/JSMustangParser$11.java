package org.galteza.pdf2;

    /** Dynamic property for the Y coordinate of the last mouse position */
    class JSMustangParser$11 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$11(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * Read fresh on every access; the Y value is cast to float and boxed.
         */
        public Object get() { return new Float((float)parser.getViewer().getLastMousePosition(pdf).getY()); }
    }
