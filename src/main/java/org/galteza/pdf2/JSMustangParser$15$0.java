package org.galteza.pdf2;

import java.util.AbstractSet;
import java.util.Iterator;

    // Entry set view whose entries resolve DynamicProperty values
    class JSMustangParser$15$0 extends AbstractSet {
        final JSMustangParser$15 map;
        JSMustangParser$15$0(JSMustangParser$15 map) { super(); this.map = map; }
        public Iterator iterator() { return new JSMustangParser$15$0$1(this); }
        /**
         * Counts dynamic properties as ordinary entries, matching what the iterator yields.
         */
        public int size() { return map.store.size(); }
    }
