package org.galteza.pdf2;

import java.util.Map;

        // Entry that reads and writes through any DynamicProperty stored as its value
        class JSMustangParser$15$0$1$2 implements Map.Entry {
            final Map.Entry entry;
            final JSMustangParser$15$0$1 iterator;
            JSMustangParser$15$0$1$2(JSMustangParser$15$0$1 iterator, Map.Entry e) { this.iterator = iterator; this.entry = e; }
            public Object getKey() { return entry.getKey(); }
            /**
             * Dynamic properties resolve on each read, so the entry reports the live value rather
             * than the property object.
             */
            public Object getValue() { Object v = entry.getValue(); if (v instanceof JSMustangParser.DynamicProperty) { v = ((JSMustangParser.DynamicProperty)v).get(); } return v; }
            /**
             * Writes go to the property's setter; the stored property object is never replaced.
             */
            public Object setValue(Object v) { if (entry.getValue() instanceof JSMustangParser.DynamicProperty) { return ((JSMustangParser.DynamicProperty)entry.getValue()).set(v); } else { return entry.setValue(v); } }
            public String toString() { return "["+getKey()+"="+getValue()+"]"; }
        }
