/*
 * Builds Swing components for widget annotations whose form field is a radio button or a checkbox,
 * and gives each one a single listener for mouse, focus and key input. matches picks the
 * annotations, and createComponent wraps the inherited widget component and registers that
 * listener three times. On a release the listener changes the selection, runs the field's mouse-up
 * script, refreshes the widget and repaints. A press takes focus, focus changes run the focus and
 * blur scripts, and a released space key is replayed as a mouse release. Read-only fields skip all
 * of this.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import org.galteza.pdf2.FormCheckbox;
import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.FormRadioButton;
import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.WidgetAnnotation;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PagePanel;

/**
 * <p>Creates components for radio button and checkbox form fields.
 */
public class FormRadioButtonWidgetFactory extends WidgetFactory {

  /** 
   * Returns a factory instance
   */
  public static FormRadioButtonWidgetFactory getInstance() {
    return new FormRadioButtonWidgetFactory();
  }

  /** 
   * Create a new Factory
   */
  public FormRadioButtonWidgetFactory() {
    super("FormRadioButtonWidgetFactory");
  }

  @Override
  public boolean matches(PDFAnnotation a) {
    if (a instanceof WidgetAnnotation) {
      FormElement ff = ((WidgetAnnotation)a).getField(); 
      // Both field kinds share this factory, so either type counts as a match.
      return (ff instanceof FormRadioButton || ff instanceof FormCheckbox);
    }
    return false;
  }

  @Override
  public JComponent createComponent(PagePanel pp, PDFAnnotation annot) {
    WidgetAnnotation field = (WidgetAnnotation)annot;
    DocumentPanel panel = pp.getDocumentPanel();
    JComponent c = createWidgetComponent(pp, annot, null);
    // One listener object serves as mouse, focus and key listener, so all three paths act on the
    // same field and widget.
    WidgetInputListener ih = new WidgetInputListener(c, field, panel);
    c.addMouseListener(ih);
    c.addFocusListener(ih);
    c.addKeyListener(ih);
    return c;
  }

  private static class WidgetInputListener implements FocusListener, MouseListener, KeyListener {
      private final JComponent component;
      private final FormElement field;
      private final WidgetAnnotation widgetAnnotation;
      private final DocumentPanel documentPanel;

      WidgetInputListener(final JComponent component, final WidgetAnnotation widget, final DocumentPanel documentPanel) {
        this.component = component;
        this.widgetAnnotation = widget;
        this.field = widget.getField();
        this.documentPanel = documentPanel;
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }
                                 
      public void mouseClicked(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
          if (!field.isReadOnly()) {
              // Taking focus lets the widget receive key events, which keyReleased needs for the
              // space-key toggle.
              component.grabFocus();
          }
      }
          
      public void mouseReleased(MouseEvent e) {
          if (!field.isReadOnly()) {
              // A checkbox widget simply flips its own selection, whatever its current state.
              if (field instanceof FormCheckbox) {
                  widgetAnnotation.setSelected(!widgetAnnotation.isSelected());
              } else {
                  FormRadioButton frb = (FormRadioButton) field;
                  final boolean radiosinunison = frb.isRadiosInUnison();
                  final boolean canToggleOff = !frb.isNoToggleToOff();
                  final boolean current = widgetAnnotation.isSelected();
                  // Unselected and in unison: setting the field value to this widget's value
                  // selects it through the field. Unselected otherwise: select just this widget.
                  // Selected with toggle-off allowed: deselect this widget, or clear the field
                  // value to null when in unison. Selected with toggle-off forbidden: nothing
                  // changes.
                  if (!current && radiosinunison) {
                    frb.setValue(widgetAnnotation.getValue());
                  } else if (!current) {
                    widgetAnnotation.setSelected(true);
                  } else if (current && canToggleOff && !radiosinunison) {
                    widgetAnnotation.setSelected(false);
                  } else if (current && canToggleOff) {
                    frb.setValue(null);
                  }
              }
              // The script runs after the selection change and before the widget is refreshed and
              // repainted.
              documentPanel.getJSManager().runEventFieldMouseUp(documentPanel, widgetAnnotation, e);
              refreshWidget(documentPanel, widgetAnnotation);
              component.repaint();
          }
    }
          
    public void focusGained(FocusEvent e) {
        if (!field.isReadOnly()) {
            documentPanel.getJSManager().runEventFieldFocus(documentPanel, widgetAnnotation, false, false);
            component.repaint();
        }
    }
          
    public void focusLost(FocusEvent e) {
        // A component that is no longer valid gets neither the blur script nor a repaint.
        if (!component.isValid())
            return;
        if (!field.isReadOnly()) {
            documentPanel.getJSManager().runEventFieldBlur(documentPanel, widgetAnnotation, false, false);
            component.repaint();
        }
    }
                                                
    public void keyPressed(KeyEvent e) {
    }
                                                
    public void keyTyped(KeyEvent e) {
    }
    
    public void keyReleased(KeyEvent e) {
        if (!field.isReadOnly()) {
            if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                // The synthetic release is at point 0,0 with a click count of 1, so space follows
                // the same toggle and script path as a click. mousePressed is not called, so focus
                // is not grabbed here.
                mouseReleased(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, e.getWhen(), e.getModifiersEx(), 0, 0, 1, false));
            }
        }
    }
  }
          
}
