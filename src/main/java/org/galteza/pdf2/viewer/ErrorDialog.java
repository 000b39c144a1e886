/*
 * Shows a throwable in a non-modal error dialog that offers a "Show Details" button and an "Exit"
 * option. The button's listener swaps the label between the short message built here and the HTML
 * trace from buildDetailsHtml.
 */
package org.galteza.pdf2.viewer;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

class ErrorDialog {

    static void showErrorDialog(Throwable t, String title, Component parent) {
        String className = t.getClass().getName();
        // Keeps only the simple class name, so java.io.IOException becomes IOException. A name
        // with no dot gives index -1 + 1 = 0 and stays whole.
        String errorMsg = className.substring(className.lastIndexOf('.') + 1);
        String message = t.getMessage();
        if (message != null) {
            errorMsg += ": " + message;
        }
        JLabel label = new JLabel(errorMsg);
        JButton detailsBtn = new JButton("Show Details");
        JDialog errorDialog = new JOptionPane(
                                        label,
                                        JOptionPane.ERROR_MESSAGE,
                                        JOptionPane.YES_NO_OPTION,
                                        null,
                                        new Object[] {detailsBtn, "Exit"}
                                ).createDialog(parent, title);
        // Because the dialog is non-modal, setVisible returns at once instead of waiting for the
        // user.
        errorDialog.setModal(false);
        detailsBtn.addActionListener(new ErrorDialogDetailsListener(detailsBtn, label, t, errorDialog, errorMsg));
        errorDialog.setVisible(true);
    } 

    static String buildDetailsHtml(Throwable t) {
        StringBuffer text = new StringBuffer("<html>");
        int skipLast = 1;
        Throwable z = t;
        while (z != null) {
            text.append("<b>" + z.getClass().getName() + "</b>: " + z.getMessage() + "<ul>");
            StackTraceElement[] stack = z.getStackTrace();
            // The first throwable lists every frame. For each cause, the frame count is cut by the
            // previous trace's length: a 14-frame cause after a 10-frame throwable shows frames 0
            // to 4.
            for (int i = 0; i <= stack.length - skipLast; i++) {
                text.append("<li> in " +
                        stack[i].getClassName() + ".<b>" + stack[i].getMethodName() + "</b>() at <tt>" +
                        stack[i].getFileName() + ":" + stack[i].getLineNumber() + "</tt>");
            }
            text.append("</ul>");
            z = z.getCause();
            if (z != null) {
                text.append("<i>Caused by: </i>");
                skipLast = stack.length;
            }
        }
        text.append("</html>");
        return text.toString();
    }

}
