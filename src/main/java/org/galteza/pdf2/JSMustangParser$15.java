package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

    /**
     * Map whose entries resolve dynamic properties when read and route writes to them.
     */
    class JSMustangParser$15 extends AbstractMap {
        final Map store = new HashMap();
        final JSMustangParser parser;
        JSMustangParser$15(JSMustangParser parser) { super(); this.parser = parser; }
        public Set entrySet() { return new JSMustangParser$15$0(this); }
        /**
         * A key holding a dynamic property goes to its setter, so put never replaces the property.
         */
        public Object put(Object key, Object value) {
            Object old = store.get(key);
            if (old instanceof JSMustangParser.DynamicProperty) {
                return ((JSMustangParser.DynamicProperty)old).set(value);
            } else {
                return store.put(key, value);
            }
        }
    }
