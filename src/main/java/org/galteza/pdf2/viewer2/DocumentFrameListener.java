/*
 * Keeps the viewer's active document panel in step with the desktop's selected internal frame.
 * Activation, deactivation, iconify and deiconify events all recompute the active panel, firing
 * deactivated and activated panel events only when it changes. Closing a frame also tears it down
 * and removes it from the desktop. Once the desktop is empty, it resets the frame counter and
 * clears focus, then notifies the viewer.
 */
package org.galteza.pdf2.viewer2;

import java.awt.KeyboardFocusManager;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

class DocumentFrameListener implements InternalFrameListener
{
    final JInternalFrame frame;
    final FrameCreator control;

    DocumentFrameListener(FrameCreator control, JInternalFrame frame) {
        this.control = control;
        this.frame = frame;
    }
    private void updateActivePanel() {
        JInternalFrame active = control.viewer.desktop.getSelectedFrame();
        // An iconified frame counts as no active document.
        if (active!=null && active.isIcon())
            active = null;
        // Relies on each frame's content pane being a DocumentPanel.
        DocumentPanel newActive = (active==null) ? null : (DocumentPanel)active.getContentPane();
        if (control.viewer.activePanel != newActive) {
            // Old panel first, and only on a real change. Activated fires only for a panel holding
            // a PDF; deactivated fires for a closed one too, whose PDF is already cleared.
            if (control.viewer.activePanel!=null)
                control.viewer.activePanel.raiseDocumentPanelEvent(DocumentPanelEvent.createDeactivated(control.viewer.activePanel));
            control.viewer.activePanel = newActive;
            if (control.viewer.activePanel!=null && control.viewer.activePanel.getPDF()!=null)
                control.viewer.activePanel.raiseDocumentPanelEvent(DocumentPanelEvent.createActivated(control.viewer.activePanel));
            // The viewer hears of the change only after both events have fired.
            control.viewer.activePanelChanged(false);
        }
    }
    public void internalFrameActivated(InternalFrameEvent e) {
        updateActivePanel();
    }
    public void internalFrameClosed(InternalFrameEvent e) {
        frame.removeInternalFrameListener(this);
        frame.removeAll();
        frame.dispose();
        control.viewer.desktop.remove(frame);
        updateActivePanel();
        // When the last frame is gone, numbering of new frames restarts and keyboard focus is
        // released.
        if (control.viewer.desktop.getComponentCount()==0) {
            control.viewer.frameCounter = 0;
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
        }
        // failures from the desktop manager are ignored
        try { control.viewer.desktop.getDesktopManager().activateFrame(null); } catch (Throwable ok) {}
        // Passes true, unlike the activation path, so the viewer is told this change came from a
        // close.
        control.viewer.activePanelChanged(true);
    }
    public void internalFrameClosing(InternalFrameEvent e) {}

    public void internalFrameDeactivated(InternalFrameEvent e) {
        updateActivePanel();
    }
    public void internalFrameDeiconified(InternalFrameEvent event) {
        updateActivePanel();
    }
    public void internalFrameIconified(InternalFrameEvent event) {
        updateActivePanel();
    }
    public void internalFrameOpened(InternalFrameEvent event) {
    }
}
