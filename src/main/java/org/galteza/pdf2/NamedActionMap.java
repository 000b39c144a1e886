/*
 * Keeps a name tree of named actions, accepting only String keys and PDFAction values. Wrong types
 * raise ClassCastException before anything is stored. An action without a D entry raises
 * IllegalArgumentException.
 */
package org.galteza.pdf2;

/**
 * A map of named actions, accepting only String keys and GoTo actions.
 */
class NamedActionMap extends NamedObjectMap {

  private final PDF document;

  NamedActionMap(PDF document, PDFObject parent, PDFDictionary dict) {
    super(NameTree.forNamedActions(dict));
    this.document = document;
  }

  public Object put(Object key, Object value) {
    if (key == null || !(key instanceof String)) {
      throw new ClassCastException("Key must be a String");
    } else if (value == null || !(value instanceof PDFAction)) {
      throw new ClassCastException("Value must be a PDFAction");
    } else if (!((PDFAction)value).containsKey("D")) {
      throw new IllegalArgumentException("Named actions must be a \"GoTo\" actions");
    } else {
      return super.put(key, value);
    }
  }
}
