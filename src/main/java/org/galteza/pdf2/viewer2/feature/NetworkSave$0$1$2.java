package org.galteza.pdf2.viewer2.feature;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

class NetworkSave$0$1$2 implements Runnable {

  NetworkSave$0$1$2(NetworkSave$0$1 task, String msg) {
    this.this$2 = task;
    this.val$msg = msg;
  }

  public void run() {
    // 1 is JOptionPane.INFORMATION_MESSAGE. A null parent centres the message on screen.
    JOptionPane.showMessageDialog(null, this.val$msg, UIManager.getString("PDFViewer.Saved"), 1);
  }

  final String val$msg;
  final NetworkSave$0$1 this$2;
}
