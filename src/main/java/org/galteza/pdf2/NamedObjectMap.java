package org.galteza.pdf2;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A Map of the String names of a name tree to its values. Subclasses check what
 * may be put into it.
 */
class NamedObjectMap extends AbstractMap {

  private final Map tree;

  NamedObjectMap(NameTree tree) {
    this.tree = tree;
  }

  public Set entrySet() {
    return tree.entrySet();
  }

  public boolean containsKey(Object key) {
    return tree.containsKey(key);
  }

  public Object get(Object key) {
    return tree.get(key);
  }

  public Object put(Object key, Object value) {
    return tree.put(key, value);
  }

  public Object remove(Object key) {
    return tree.remove(key);
  }
}
