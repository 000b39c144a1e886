/*
 * Checks the keystore dialog's input: returns null when it is acceptable, otherwise a localized
 * message saying what is still needed.
 */
package org.galteza.pdf2.viewer2;

import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.galteza.pdf2.viewer2.util.DialogPanel;

class KeyStoreDialogPanel extends DialogPanel {
  final boolean open;
  final JPasswordField passwordfield;
  final JFileChooser filechooser;
  final KeyStoreManager keyStoreManager;

  KeyStoreDialogPanel(KeyStoreManager keyStoreManager, boolean open, JPasswordField passwordfield, JFileChooser filechooser) {
    this.keyStoreManager = keyStoreManager;
    this.open = open;
    this.passwordfield = passwordfield;
    this.filechooser = filechooser;
  }

  public String validateDialog() {
    // When not opening an existing store, an empty password is rejected before the file is looked
    // at.
    if (!open && passwordfield.getPassword().length == 0) {
      return UIManager.getString("PDFViewer.ChoosePassword");
    }
    // KeyStoreManager hides the chooser's own buttons, so its approve action, which makes a typed
    // name the selected file, is run here
    if (filechooser.getUI() instanceof BasicFileChooserUI) {
      ((BasicFileChooserUI)filechooser.getUI()).getApproveSelectionAction().actionPerformed(null);
    }
    // The selection is still null when no name was typed or chosen.
    if (filechooser.getSelectedFile()==null) {
      return UIManager.getString("PDFViewer.ChooseFile");
    }
    return null;
  }
}
