package org.galteza.pdf2;

    /** Dynamic property for the X coordinate of the last mouse position */
    class JSMustangParser$10 extends JSMustangParser.DynamicProperty {
        final PDF pdf;
        final JSMustangParser parser;
        JSMustangParser$10(JSMustangParser parser, PDF pdf) { super(); this.parser = parser; this.pdf = pdf; }
        /**
         * Read fresh on every access; the X value is cast to float and boxed.
         */
        public Object get() { return new Float((float)parser.getViewer().getLastMousePosition(pdf).getX()); }
    }
