/*
 * Toggles an error dialog's label between the short message and the full HTML trace each time the
 * details button is pressed.
 */
package org.galteza.pdf2.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

final class ErrorDialogDetailsListener implements ActionListener {
	final JButton detailsButton;
	final JLabel messageLabel;
	final Throwable throwable;
	final JDialog dialog;
	final String basicMessage;
	
	ErrorDialogDetailsListener(JButton detailsButton, JLabel messageLabel, Throwable throwable, JDialog dialog, String basicMessage) {
		this.detailsButton = detailsButton;
		this.messageLabel = messageLabel;
		this.throwable = throwable;
		this.dialog = dialog;
		this.basicMessage = basicMessage;
	}
	public void actionPerformed(ActionEvent event) {
	    // The current state is read from the button text, and pack resizes the dialog to fit the
	    // longer or shorter label.
	    if (detailsButton.getText().startsWith("Show")) {
	    	messageLabel.setText(ErrorDialog.buildDetailsHtml(throwable));
	        detailsButton.setText("Hide Details");
	        dialog.pack();
	    } else {
	    	messageLabel.setText(basicMessage);
	        detailsButton.setText("Show Details");
	        dialog.pack();
	    }
	}
}
