package org.galteza.pdf2.viewer2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

/**
 * A {@link ViewerFeature} that the user sees: a toolbar button and/or a menu item that run
 * {@link #action}, or any other component placed in a toolbar.
 * The button is named "Button<i>name</i>", the menu item "Menu<i>name</i>" and a component set
 * with {@link #setComponent} "<i>name</i>" (see {@link PDFViewer#getNamedComponent}).
 */
public abstract class ViewerWidget extends ViewerFeature {
    private String buttonGroup, iconPath, tooltipKey, menu, componentGroup;
    private JComponent component;
    private PDFViewer viewer;

    public ViewerWidget(String name) {
        super(name);
    }

    /**
     * Give this widget a button in the toolbar <code>group</code>, with the icon at
     * <code>iconPath</code> (relative to PDFViewer) and the tooltip from the UIManager key
     * <code>tooltipKey</code>.
     */
    protected void setButton(String group, String iconPath, String tooltipKey) {
        this.buttonGroup = group;
        this.iconPath = iconPath;
        this.tooltipKey = tooltipKey;
    }

    /**
     * Give this widget a menu item: the menu names are separated by tabs, and the last is the
     * item's, e.g. "View\tGoTo\tNextPage". Labels are the UIManager strings "PDFViewer.<i>name</i>".
     */
    protected void setMenu(String menu) {
        this.menu = menu;
    }

    /**
     * Place <code>component</code> in the toolbar <code>group</code>
     */
    protected void setComponent(String group, JComponent component) {
        this.componentGroup = group;
        this.component = component;
    }

    /**
     * Return the component of this widget: the one set by setComponent, else the button, else
     * the menu item. Null before {@link #initialize} for a button or menu item.
     */
    public JComponent getComponent() {
        return component;
    }

    /**
     * Return the viewer this widget was initialized with
     */
    public PDFViewer getViewer() {
        return viewer;
    }

    public void initialize(PDFViewer viewer) {
        this.viewer = viewer;
        String name = getName();
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runAction();
            }
        };
        if (componentGroup != null) {
            viewer.addToolbarComponent(componentGroup, name, component, this);
        }
        if (buttonGroup != null) {
            JButton button = new JButton();
            URL url = iconPath == null ? null : PDFViewer.class.getResource(iconPath);
            if (url != null) {
                button.setIcon(new ImageIcon(url));
            } else {
                button.setText(PDFViewer.getLabel(name));
            }
            if (tooltipKey != null) {
                button.setToolTipText(UIManager.getString(tooltipKey));
            }
            button.setFocusable(false);
            setUp(button, listener);
            viewer.addToolbarComponent(buttonGroup, "Button" + name, button, this);
            if (component == null) {
                component = button;
            }
        }
        if (menu != null) {
            JMenuItem item = new JMenuItem();
            setUp(item, listener);
            viewer.addMenuItem(menu, "Menu" + name, item, this);
            if (component == null) {
                component = item;
            }
        }
    }

    private void setUp(AbstractButton button, ActionListener listener) {
        button.addActionListener(listener);
        button.setEnabled(isButtonEnabledByDefault());
    }

    /**
     * Run {@link #action} for the viewer's active document, unless one is required and there is
     * none.
     */
    void runAction() {
        DocumentPanel panel = viewer.getActiveDocumentPanel();
        if (panel != null || !isDocumentRequired()) {
            try {
                action(new ViewerEvent(viewer, panel));
            } catch (RuntimeException e) {
                Util.displayThrowable(e, viewer);
            }
        }
    }

    /**
     * Called when the button or menu item is chosen. Does nothing by default.
     */
    public void action(ViewerEvent event) {
    }

    /**
     * Whether the action needs an active document. True by default: the button and menu item
     * are then enabled only while a document is active.
     */
    public boolean isDocumentRequired() {
        return true;
    }

    /**
     * Whether the button and menu item are enabled when created. True by default.
     */
    public boolean isButtonEnabledByDefault() {
        return true;
    }
}
