package org.galteza.pdf2;

import java.util.Iterator;
import java.util.Map;

    class JSMustangParser$15$0$1 implements Iterator {
        Iterator entries;
        final JSMustangParser$15$0 set;
        JSMustangParser$15$0$1(JSMustangParser$15$0 set) {
            this.set = set;
            // Iterates the backing store directly, so entries reflect the map as it stands.
            this.entries = set.map.store.entrySet().iterator();
        }
        public boolean hasNext() {
            return entries.hasNext();
        }
        public Object next() {
            Map.Entry e = (Map.Entry) entries.next();
            // Each entry is wrapped so dynamic properties resolve on access.
            return new org.galteza.pdf2.JSMustangParser$15$0$1$2(this, e);
        }
        public void remove() {
            // Removes from the backing store, dynamic properties included.
            entries.remove();
        }
    }
