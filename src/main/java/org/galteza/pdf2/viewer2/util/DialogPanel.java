package org.galteza.pdf2.viewer2.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.galteza.pdf2.viewer2.Util;

/**
 * A panel shown as a modal dialog with "ok" and (optionally) "cancel" buttons. Subclasses
 * check the input in {@link #validateDialog}, and may act in {@link #acceptDialog} and
 * {@link #cancelDialog}.
 */
public class DialogPanel extends JPanel {
    private final JPanel body;
    private final JButton ok, cancel;
    private JDialog dialog;
    private boolean accepted;

    public DialogPanel() {
        this(true);
    }

    /**
     * @param cancellable whether the dialog has a "cancel" button
     */
    public DialogPanel(boolean cancellable) {
        super(new BorderLayout());
        body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        add(body, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        ok = new JButton(label("PDFViewer.OK", "OK"));
        cancel = new JButton(label("PDFViewer.Cancel", "Cancel"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                acceptDialog();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelDialog();
            }
        });
        buttons.add(ok);
        if (cancellable) {
            buttons.add(cancel);
        }
        add(buttons, BorderLayout.SOUTH);
    }

    private static String label(String key, String def) {
        String s = UIManager.getString(key);
        return s == null ? def : s;
    }

    /**
     * Add a component to the body of the dialog
     */
    public void addComponent(JComponent component) {
        body.add(component);
    }

    /**
     * Set the text of the button "ok" or "cancel"
     */
    public void setButtonText(String button, String text) {
        if ("ok".equals(button)) {
            ok.setText(text);
        } else if ("cancel".equals(button)) {
            cancel.setText(text);
        }
    }

    /**
     * Return null if the input is acceptable, or a message saying why it isn't.
     * Always null by default.
     */
    public String validateDialog() {
        return null;
    }

    /**
     * Called when "ok" is pressed: closes the dialog if {@link #validateDialog} accepts the input,
     * else shows its message.
     */
    public void acceptDialog() {
        String why = validateDialog();
        if (why != null) {
            JOptionPane.showMessageDialog(this, why, label("PDFViewer.Error", "Error"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        accepted = true;
        close();
    }

    /**
     * Called when "cancel" is pressed or the dialog is closed: closes it.
     */
    public void cancelDialog() {
        accepted = false;
        close();
    }

    private void close() {
        if (dialog != null) {
            JDialog d = dialog;
            dialog = null;
            d.dispose();
        }
    }

    /**
     * Show this panel in a modal dialog over <code>parent</code>, and return true if it was
     * closed with "ok".
     */
    public boolean showDialog(Component parent, String title) {
        accepted = false;
        dialog = Util.newJDialog(parent, title, true);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelDialog();
            }
        });
        dialog.setContentPane(this);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        return accepted;
    }
}
