/*
 * Starts at the current keyboard focus owner and walks up through each parent, writing one line
 * per component to standard output. For a Swing component the line lists keys from its focused
 * (f), ancestor-of-focused (a) and in-focused-window (w) input maps. Other AWT components get only
 * their class name.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;

/**
 * Prints the input map keys of the focused component and each of its ancestors.
 */
final class DumpInputMapAction extends AbstractAction {
    DumpInputMapAction(String s) {
        super(s);
    }

    public void actionPerformed(ActionEvent e) {
        KeyboardFocusManager kbfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component c = kbfm.getFocusOwner();
        // Stops when nothing has focus, since getFocusOwner then returns null, or after the
        // topmost container, whose parent is null.
        while (c != null) {
            if (c instanceof JComponent) {
                JComponent jc = (JComponent)c;
                InputMap map0 = jc.getInputMap(JComponent.WHEN_FOCUSED);
   	        InputMap map1 = jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	        InputMap map2 = jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
                // allKeys returns null when neither this map nor its parents hold bindings, and
                // that case prints as [].
                String s0 = (map0.allKeys() == null) ? "[]" : Arrays.asList(map0.allKeys()).toString();
                String s1 = (map1.allKeys() == null) ? "[]" : Arrays.asList(map1.allKeys()).toString();
                String s2 = (map2.allKeys() == null) ? "[]" : Arrays.asList(map2.allKeys()).toString();
                System.out.println("InputMap: c="+jc.getClass().getName()+" f="+s0+" a="+s1+" w="+s2);
            } else {
                System.out.println("InputMap: c="+c.getClass().getName());
            }
            c = c.getParent();
        }
    }
}
