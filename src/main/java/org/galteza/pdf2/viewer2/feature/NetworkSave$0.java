package org.galteza.pdf2.viewer2.feature;

import java.net.URL;
import java.security.PrivilegedAction;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.Exporter;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.pdf2.viewer2.ViewerEvent;
import org.galteza.pdf2.viewer2.util.DialogPanel;

class NetworkSave$0 implements PrivilegedAction {

  NetworkSave$0(NetworkSave networkSave, ViewerEvent viewerEvent, Exporter exporter, URL url) {
    this.this$0 = networkSave;
    this.val$event = viewerEvent;
    this.val$exporter = exporter;
    this.val$url = url;
  }

  /**
   * Always returns null. The save starts in the background through the task below.
   */
  public Object run() {
    DocumentPanel documentPanel = this.val$event.getDocumentPanel();
    PDFViewer viewer = this.val$event.getViewer();
    JComponent component = this.val$exporter == null ? null : this.val$exporter.getComponent();
    if (this.this$0.confirmPrompt != null) {
      // Option type 2 is OK_CANCEL_OPTION, and 2 returned is CANCEL_OPTION. Closing the prompt
      // returns -1, so the save continues.
      if (JOptionPane.showConfirmDialog(null, this.this$0.confirmPrompt, UIManager.getString("PDFViewer.Save"), 2) == 2) {
        return null;
      }
    }
    // With no exporter component, saving starts without asking for options.
    boolean showDialog = true;
    if (component != null) {
      DialogPanel dialogPanel = new NetworkSave$0$2(this, component);
      component.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      dialogPanel.addComponent(component);
      dialogPanel.setButtonText("ok", UIManager.getString("PDFViewer.Save"));
      // False when the options dialog is not accepted, which skips the save.
      showDialog = dialogPanel.showDialog(viewer, Util.getUIString("PDFViewer.SavingFile", "PDF"));
    }
    if (showDialog) {
      // The progress title shows the target URL.
      new NetworkSave$0$1(this, true, 1000, documentPanel).start(viewer, Util.getUIString("PDFViewer.SavingFile", this.val$url.toString()));
    }
    return null;
  }

  final ViewerEvent val$event;
  final Exporter val$exporter;
  final URL val$url;
  final NetworkSave this$0;
}
