package org.galteza.pdf2.viewer2.feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.swing.SwingUtilities;

import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.util.LongRunningTask;

/**
 * Posts the document to the server, then shows the server's answer (or that it was saved).
 * A server answering with an error status is reported as an IOException.
 */
class NetworkSave$0$1 extends LongRunningTask {

  NetworkSave$0$1(NetworkSave$0 action, boolean cancellable, int delay, DocumentPanel panel) {
    super(cancellable, delay, panel);
    this.this$1 = action;
    this.panel = panel;
  }

  public void run() throws IOException {
    // The document is written in full first, so a failure writes nothing to the server.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    if (this$1.val$exporter != null) {
      this$1.val$exporter.export(panel, null, buf);
    } else {
      panel.getPDF().render(buf);
    }
    if (isCancelled()) {
      return;
    }
    URLConnection con = this$1.val$url.openConnection();
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", this$1.val$exporter == null ? "application/pdf" : "application/octet-stream");
    if (con instanceof HttpURLConnection) {
      ((HttpURLConnection)con).setRequestMethod("POST");
      ((HttpURLConnection)con).setFixedLengthStreamingMode(buf.size());
    }
    OutputStream out = con.getOutputStream();
    try {
      buf.writeTo(out);
    } finally {
      out.close();
    }
    if (con instanceof HttpURLConnection) {
      int code = ((HttpURLConnection)con).getResponseCode();
      if (code < 200 || code >= 300) {
        throw new IOException("\"" + this$1.val$url + "\": " + code + " " + ((HttpURLConnection)con).getResponseMessage());
      }
    }
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    InputStream in = con.getInputStream();
    try {
      byte[] b = new byte[4096];
      for (int n; (n = in.read(b)) > 0;) {
        answer.write(b, 0, n);
      }
    } finally {
      in.close();
    }
    String msg = answer.size() > 0 && String.valueOf(con.getContentType()).startsWith("text/plain") ? answer.toString("UTF-8") : this$1.val$url.toString();
    panel.setDirty(false);
    SwingUtilities.invokeLater(new NetworkSave$0$1$2(this, msg));
  }

  final DocumentPanel panel;
  final NetworkSave$0 this$1;
}
