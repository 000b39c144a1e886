/*
 * Walks from the focus owner up its parent chain, printing one line per component: its class, and
 * for Swing components the keys in each of its three input maps.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;

/**
 * Debugging action that prints the input maps of the focused component
 * and of each of its ancestors to standard output.
 */
final class InputMapDumpAction extends AbstractAction {
  InputMapDumpAction(String actionname) {
    super(actionname);
  }

  public void actionPerformed(ActionEvent e) {
    // With nothing focused the owner is null and nothing is printed.
    Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

    while (c!=null) {
      if (c instanceof JComponent) {
        JComponent jc = (JComponent)c;
        InputMap f = jc.getInputMap(JComponent.WHEN_FOCUSED);

        InputMap a = jc.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        InputMap w = jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        // allKeys also lists keys from parent maps and may return null, which is printed as an
        // empty list.
        String fs = (f.allKeys()==null) ? "[]" : java.util.Arrays.asList(f.allKeys()).toString();
        String as = (a.allKeys()==null) ? "[]" : java.util.Arrays.asList(a.allKeys()).toString();
        String ws = (w.allKeys()==null) ? "[]" : java.util.Arrays.asList(w.allKeys()).toString();

        System.out.println("InputMap: c="+jc.getClass().getName()+" f="+fs+" a="+as+" w="+ws);
      }
      else {
        // Components that are not JComponents, such as a JFrame, have no input maps, so only the
        // class name is shown.
        System.out.println("InputMap: c="+c.getClass().getName());
      }
      c = c.getParent();
    }
  }
}
