/*
 * File chooser filter that shows every directory and each file whose lowercased name fully matches
 * the pattern, with a description read from UIManager.
 */
package org.galteza.pdf2.viewer2;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

final class KeyStoreFileFilter extends FileFilter {
    final String descriptionKey;
    final Pattern pattern;

    KeyStoreFileFilter(String descriptionKey, Pattern fileregex) {
        this.descriptionKey = descriptionKey;
        this.pattern = fileregex;
    }

    @Override
    public String getDescription() {
        // descriptionKey is a UIManager key, looked up on every call.
        return UIManager.getString(descriptionKey);
    }

    @Override
    public boolean accept(File f) {
        // The name is lowercased first, so the pattern must use lower case; KEYS.P12 is tested as
        // keys.p12. matches() needs the whole name to match.
        return f.isDirectory() || pattern.matcher(f.getName().toLowerCase()).matches();
    }
}
