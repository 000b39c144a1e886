/*
 * File chooser filter that accepts directories and files whose lowercased name fully matches the
 * pattern. Its description is looked up in UIManager on each call.
 */
package org.galteza.pdf2.viewer2;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

final class PatternFileFilter extends FileFilter {
  final String descriptionKey;
  final Pattern pattern;

  PatternFileFilter(String id, Pattern pattern) {
    this.descriptionKey = id;
    this.pattern = pattern;
  }

  public String getDescription() {
    return UIManager.getString(descriptionKey);
  }
  
  public boolean accept(File f) {
    return (f.isDirectory() || pattern.matcher(f.getName().toLowerCase()).matches());
  }
}
