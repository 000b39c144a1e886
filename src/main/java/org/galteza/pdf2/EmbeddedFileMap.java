/*
 * Keeps a name tree of embedded files for a PDF. Any key that is not a String, or any value that
 * is not an EmbeddedFile, raises ClassCastException. Each accepted put also records embedded-file
 * use in the document's output profile.
 */
package org.galteza.pdf2;

/**
 * A map of embedded files, accepting only String keys and EmbeddedFile values.
 */
class EmbeddedFileMap extends NamedObjectMap {

  private final PDF document;

  EmbeddedFileMap(PDF document, PDFObject parent, PDFDictionary dict) {
    super(NameTree.forEmbeddedFiles(dict));
    this.document = document;
  }

  public Object put(Object key, Object value) {
    if (key == null || !(key instanceof String)) {
      throw new ClassCastException("Key must be a String");
    } else if (value == null || !(value instanceof EmbeddedFile)) {
      throw new ClassCastException("Value must be an EmbeddedFile");
    } else {
      document.outputProfile.set(OutputProfile.Feature.EmbeddedFiles);
      return super.put(key, value);
    }
  }
}
