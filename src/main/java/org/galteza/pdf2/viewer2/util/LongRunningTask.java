package org.galteza.pdf2.viewer2.util;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.Util;

/**
 * A task run in its own thread by {@link #start}. If it is still running after a delay, a dialog
 * shows its progress (and a Cancel button if it is cancellable). An exception thrown by
 * {@link #run} is shown to the user.
 */
public abstract class LongRunningTask {
    private final boolean cancellable;
    private final int delay;
    private final DocumentPanel panel;
    private volatile boolean cancelled;

    public LongRunningTask() {
        this(false, 500, null);
    }

    /**
     * @param cancellable whether the task may be cancelled
     * @param delay the number of milliseconds to wait before showing the progress dialog
     * @param panel the DocumentPanel the task works on, which shows a busy cursor meanwhile
     */
    public LongRunningTask(boolean cancellable, int delay, DocumentPanel panel) {
        this.cancellable = cancellable;
        this.delay = delay;
        this.panel = panel;
    }

    /**
     * The work of the task, run in a thread of its own
     */
    public abstract void run() throws Exception;

    public boolean isCancellable() {
        return cancellable;
    }

    /**
     * Return the progress from 0 to 1, or a negative number if it is not known
     */
    public float getProgress() {
        return -1;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Start the task in a new thread, with <code>title</code> as the title of the progress
     * dialog, which is shown over the viewer.
     */
    public void start(final PDFViewer viewer, final String title) {
        final JProgressBar bar = new JProgressBar(0, 1000);
        final JDialog[] dialog = new JDialog[1];
        final Timer timer = new Timer(100, null);
        timer.setInitialDelay(delay);
        timer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                float p = getProgress();
                bar.setIndeterminate(p < 0);
                if (p >= 0) {
                    bar.setValue(Math.round(p * 1000));
                }
                if (dialog[0] == null && viewer != null && viewer.isShowing()) {
                    dialog[0] = Util.newJDialog(viewer, title, false);
                    JPanel content = new JPanel(new BorderLayout(10, 10));
                    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                    content.add(bar, BorderLayout.CENTER);
                    if (isCancellable()) {
                        String s = UIManager.getString("PDFViewer.Cancel");
                        JButton button = new JButton(s == null ? "Cancel" : s);
                        button.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                cancel();
                            }
                        });
                        content.add(button, BorderLayout.EAST);
                    }
                    dialog[0].setContentPane(content);
                    dialog[0].pack();
                    dialog[0].setLocationRelativeTo(viewer);
                    dialog[0].setVisible(true);
                }
            }
        });
        if (panel != null) {
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        timer.start();
        Thread thread = new Thread("LongRunningTask") {
            public void run() {
                try {
                    LongRunningTask.this.run();
                } catch (Throwable e) {
                    if (!isCancelled()) {
                        Util.displayThrowable(e, viewer);
                    }
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            timer.stop();
                            if (dialog[0] != null) {
                                dialog[0].dispose();
                            }
                            if (panel != null) {
                                panel.setCursor(null);
                            }
                        }
                    });
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }
}
