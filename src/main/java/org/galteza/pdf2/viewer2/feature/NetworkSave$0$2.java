package org.galteza.pdf2.viewer2.feature;

import javax.swing.JComponent;

import org.galteza.pdf2.viewer2.util.DialogPanel;

class NetworkSave$0$2 extends DialogPanel {

  NetworkSave$0$2(NetworkSave$0 action, JComponent component) {
    super();
    this.this$1 = action;
    this.val$secondarycomp = component;
  }

  public String validateDialog() {
    // Delegates to the exporter. A non-null message rejects the input and keeps the dialog open.
    return this.this$1.val$exporter.validateComponent(this.val$secondarycomp);
  }

  final JComponent val$secondarycomp;
  final NetworkSave$0 this$1;
}
