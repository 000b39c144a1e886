/*
 * Builds the Swing viewer panel: a toolbar panel above a desktop that holds one internal frame per
 * open document, plus a menu bar that is attached to whichever JApplet or JFrame becomes the
 * panel's ancestor. The constructor lays out these parts and, with the Menus feature, creates the
 * File, View and Window menus. It then calls initialize on each feature in list order, and
 * features call back into addToolbarComponent and addMenuItem to register their widgets. Loading a
 * file goes to the first matching Importer feature, while loadPDF(PDF, String, int) creates the
 * DocumentPanel and its frame. Frame listeners keep activePanel in step with the selected,
 * non-iconified frame, and the activated and deactivated events they raise enable or disable the
 * entries in documentComponents.
 */
package org.galteza.pdf2.viewer2;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PropertyManager;
import org.galteza.pdf2.viewer2.feature.Menus;
import org.galteza.pdf2.viewer2.feature.MultiWindow;
import org.galteza.pdf2.viewer2.feature.ToolbarDisabling;
import org.galteza.pdf2.viewer2.feature.ToolbarFloating;
import org.galteza.pdf2.viewer2.feature.Toolbars;
import org.galteza.pdf2.viewer2.util.AppletMenuItem;
import org.galteza.pdf2.viewer2.util.KeyStoreTrustManager;

/**
 * The PDF viewer: toolbars and a menu bar above a desktop with one internal frame for each
 * document, each frame showing a {@link DocumentPanel}. What it offers comes from the list of
 * {@link ViewerFeature}s it is created with.
 * <p>Run from the command line: <code>PDFViewer [file.pdf [pagenumber]]</code></p>
 */
public class PDFViewer extends JPanel {
    /** The name of the resource bundle with the viewer's UI strings (the "PDFViewer.*" keys) */
    static final String BUNDLE = "org.galteza.pdf2.viewer2.resources.Text";

    static {
        // Runs once when the class loads, so getLabel already finds the bundle's strings by the
        // time any constructor builds its menus and toolbars.
        loadUIStrings();
    }

    /**
     * Shared by every menu method; MenuBarAncestorListener only places it in a window once the
     * panel has a JApplet or JFrame ancestor.
     */
    JMenuBar menuBar;
    /**
     * Holds the internal frames; getDocumentPanel and updateMenuState read them, and a frame's
     * close listener removes its frame from here.
     */
    JDesktopPane desktop;
    /**
     * Written by FrameActivationListener.updateActiveFrame: the content pane of the selected
     * frame, or null when no frame is selected or the selected one is iconified.
     */
    DocumentPanel activePanel;
    /**
     * Reset to 0 by FrameActivationListener once the desktop has no frames left.
     */
    int frameCounter;
    /** Buttons and menu items enabled only while a document is active */
    final Collection documentComponents = new ArrayList();
    /** The toolbars by group name, in the order they are shown */
    final Map componentMap = new LinkedHashMap();
    /**
     * A copy of the caller's list, so later changes to that list don't alter what hasFeature
     * reports.
     */
    final List features;
    /**
     * Null when the user preferences node can't be obtained, so every reader must check for null.
     */
    Preferences preferences;
    /**
     * Maps widget names to their toolbar components or menu items; a later registration under the
     * same name replaces the earlier one.
     */
    private final Map namedComponents = new HashMap();
    /**
     * Guarded by its own lock; raiseDocumentPanelEvent copies it before calling out, so listeners
     * may add or remove themselves during an event.
     */
    private final List documentPanelListeners = new ArrayList();
    /**
     * A ToolbarPanel that orders toolbars by their position in componentMap. It is only placed in
     * this panel with the Toolbars feature, yet addToolbarComponent fills it either way.
     */
    private final JComponent toolbarPanel;
    private final FrameCreator frameCreator;
    private final JSManager jsmanager;
    /**
     * When null, getProperty falls back to the system properties.
     */
    private PropertyManager propertyManager;
    /**
     * Read by DirtyCloseVetoListener; when true, closing a frame with unsaved changes doesn't ask
     * the user.
     */
    private boolean unpromptedDirtyClose;

    /**
     * Create a viewer with the given features (a List of {@link ViewerFeature}), such as
     * {@link ViewerFeature#getAllFeatures}, or a part of it.
     */
    public PDFViewer(List features) {
        // A null PropertyManager makes getProperty read the system properties.
        this(features, null);
    }

    /**
     * Create a viewer with the given features, which read their properties from the
     * PropertyManager as they are initialised (from the system properties if it is null).
     */
    public PDFViewer(List features, PropertyManager propertyManager) {
        this.features = new ArrayList(features);
        this.propertyManager = propertyManager;
        // The layout's default constraints fill both ways with vertical weight 1, but the add
        // calls below pass their own constraints.
        setLayout(new FillingGridBagLayout(this));
        try {
            // Throwable is caught because this call can fail with a SecurityException or an error
            // where preferences aren't permitted; the viewer then runs without them.
            preferences = Preferences.userNodeForPackage(PDFViewer.class);
        } catch (Throwable e) {
            // No preferences in an untrusted applet
            preferences = null;
        }
        // Both helpers receive the viewer before its menus, toolbars and features exist.
        jsmanager = new JSManager(this);
        frameCreator = new FrameCreator(this);
        menuBar = new JMenuBar();
        toolbarPanel = new ToolbarPanel(this, new org.galteza.util.ToolBarLayout());
        desktop = new JDesktopPane();
        // One shade darker than the look and feel's panel background.
        desktop.setBackground(UIManager.getColor("Panel.background").darker());

        // Both children sit in column 0 and fill the width. The toolbar row gets weighty 0 and
        // keeps its preferred height, while the desktop gets weighty 1 and takes all the remaining
        // height.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.BOTH;
        // Without the Toolbars feature the toolbar panel is never shown, though toolbars are still
        // created into it.
        if (hasFeature(Toolbars.getInstance())) {
            add(toolbarPanel, c);
        }
        c.weighty = 1;
        add(desktop, c);

        // The menus are made before the features are initialised, so feature items land in
        // existing File, View and Window menus, and Quit is already last in File.
        if (hasFeature(Menus.getInstance())) {
            JMenu file = getMenu("File");
            // Open is only offered when some feature is an Importer, since loadPDF(File) needs one
            // to read a file.
            if (hasImporter()) {
                JMenuItem open = new JMenuItem(getLabel("Open"));
                open.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        openFile();
                    }
                });
                file.add(open);
            }
            JMenuItem close = new JMenuItem(getLabel("Close"));
            close.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (activePanel != null) {
                        closeDocumentPanel(activePanel);
                    }
                }
            });
            file.add(close);
            // Close is a document component: DocumentActivationListener enables it on activation.
            // It starts disabled because no document is open yet.
            documentComponents.add(close);
            close.setEnabled(false);
            // An AppletMenuItem, so addMenuItem inserts items before it and Quit stays last.
            // MenuBarAncestorListener tells it whether it runs in a browser applet.
            AppletMenuItem quit = new AppletMenuItem(getLabel("Quit"));
            quit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Quit sends WINDOW_CLOSING to the enclosing window rather than exiting, so
                    // the window's own close handling decides what happens. With no window
                    // ancestor it does nothing.
                    java.awt.Window w = SwingUtilities.getWindowAncestor(PDFViewer.this);
                    if (w != null) {
                        w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
                    }
                }
            });
            file.add(quit);
            // This submenu must stay item 0 of View: addToolbarComponent and
            // ToolbarFrameCloseListener fetch it with getItem(0) and cast it to JMenu.
            getMenu("View").add(new JMenu(getLabel("Toolbars")));
            // Created empty so that Window exists, and stays last, before any feature adds menus.
            getMenu("Window");
        }
        // Debugging: Ctrl-Shift-Alt-I prints the input maps from the focused component up
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_I, java.awt.event.InputEvent.CTRL_DOWN_MASK | java.awt.event.InputEvent.SHIFT_DOWN_MASK | java.awt.event.InputEvent.ALT_DOWN_MASK), "DumpInputMap");
        getActionMap().put("DumpInputMap", new DumpInputMapAction("DumpInputMap"));
        // Registered before the features are initialised, so it is the first listener on document
        // events.
        addDocumentPanelListener(new DocumentActivationListener(this));
        // The menu bar is attached when the panel is put in a window, because no ancestor exists
        // yet.
        addPropertyChangeListener("ancestor", new MenuBarAncestorListener(this));

        // Features run in list order. Each may call addToolbarComponent or addMenuItem, so a later
        // feature's items go after an earlier one's in the same menu or toolbar.
        for (Iterator i = this.features.iterator(); i.hasNext();) {
            ((ViewerFeature)i.next()).initialize(this);
        }
        // With ToolbarDisabling, every component in every toolbar the features created starts
        // disabled.
        if (hasFeature(ToolbarDisabling.getInstance())) {
            for (Iterator i = componentMap.values().iterator(); i.hasNext();) {
                JToolBar bar = (JToolBar)i.next();
                for (int j = 0; j < bar.getComponentCount(); j++) {
                    bar.getComponent(j).setEnabled(false);
                }
            }
        }
        // Builds the first Window menu, which lists no documents yet.
        updateMenuState();
    }

    /**
     * Load the "PDFViewer.*" strings into the UIManager
     */
    static void loadUIStrings() {
        // Keys already in the UIManager are left alone, so values set before this class loads take
        // priority over the bundle. A missing bundle only prints a trace, and getLabel then
        // returns bare names.
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);
            for (Enumeration e = bundle.getKeys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                if (UIManager.get(key) == null) {
                    UIManager.put(key, bundle.getString(key));
                }
            }
        } catch (MissingResourceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the UI string "PDFViewer.<i>name</i>", or name itself if there is none
     */
    static String getLabel(String name) {
        // For example, getLabel("Open") looks up "PDFViewer.Open" and returns "Open" when no such
        // string exists.
        String s = UIManager.getString("PDFViewer." + name);
        return s == null ? name : s;
    }

    /**
     * Start the viewer: <code>PDFViewer [file.pdf [pagenumber]]</code>, the page number counting
     * from 1.
     */
    public static void main(String[] args) {
        File file = null;
        int page = 0;
        if (args.length > 0) {
            file = new File(args[0]);
        }
        if (args.length > 1) {
            try {
                // Converts to a page counted from 0 and clamps it at 0: "5" gives 4, while "0" or
                // "-3" give 0. Text that is not a number ends the program with status 1.
                page = Math.max(0, Integer.parseInt(args[1]) - 1);
            } catch (NumberFormatException e) {
                System.err.println("Usage: PDFViewer [file.pdf [pagenumber]]");
                System.exit(1);
            }
        }
        // The viewer is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new ViewerStarter(file, page));
    }

    /**
     * Create a viewer with the features enabled by default, in a window of its own, and show it.
     * Closing the window ends the program.
     */
    public static PDFViewer newPDFViewer() {
        try {
            // If the switch fails, the current look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            // Keep the default look and feel
        }
        // Only features whose isEnabledByDefault is true are kept, in the order getAllFeatures
        // returns them.
        List features = new ArrayList();
        for (Iterator i = ViewerFeature.getAllFeatures().iterator(); i.hasNext();) {
            ViewerFeature feature = (ViewerFeature)i.next();
            if (feature.isEnabledByDefault()) {
                features.add(feature);
            }
        }
        PDFViewer viewer = new PDFViewer(features);
        // PDFToolLauncher sizes the frame, centres it and shows it before the viewer is returned.
        new PDFToolLauncher(viewer).show();
        return viewer;
    }

    /**
     * Replacing it changes only what later getProperty calls return.
     */
    public void setPropertyManager(PropertyManager propertyManager) {
        this.propertyManager = propertyManager;
    }

    /**
     * Return a property from the PropertyManager, or from the system properties if there is none
     */
    public String getProperty(String key) {
        // When a PropertyManager is set, its answer is returned as is, even null; the system
        // properties are only read when there is none.
        if (propertyManager != null) {
            return propertyManager.getProperty(key);
        }
        try {
            // A SecurityException, as under a restrictive security manager, yields null.
            return System.getProperty(key);
        } catch (SecurityException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Features

    /**
     * Return the features of this viewer
     */
    public ViewerFeature[] getFeatures() {
        // A new array on each call, in the features' list order.
        return (ViewerFeature[])features.toArray(new ViewerFeature[features.size()]);
    }

    /**
     * Return the first feature that is an instance of the class, or null
     */
    public ViewerFeature getFeature(Class c) {
        // isInstance also matches subclasses and interfaces, so getFeature(Importer.class) finds
        // the first importer in list order.
        for (Iterator i = features.iterator(); i.hasNext();) {
            Object o = i.next();
            if (c.isInstance(o)) {
                return (ViewerFeature)o;
            }
        }
        return null;
    }

    /**
     * Return the feature with the name, or null
     */
    public ViewerFeature getFeature(String name) {
        for (Iterator i = features.iterator(); i.hasNext();) {
            ViewerFeature f = (ViewerFeature)i.next();
            // If several features share a name, the first in list order is returned.
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    public boolean hasFeature(ViewerFeature feature) {
        // List.contains compares with equals, so the shared instances from getInstance are what
        // match.
        return features.contains(feature);
    }

    private boolean hasImporter() {
        return getFeature(Importer.class) != null;
    }

    // ------------------------------------------------------------------------------------------
    // Menus, toolbars and named components

    /**
     * Return the menu with the name (the UI string "PDFViewer.<i>name</i>" is its label), creating
     * it in the menu bar if needed.
     */
    public JMenu getMenu(String name) {
        // Menus are found by component name, not by label, so a translated label doesn't affect
        // lookups.
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            if (name.equals(menu.getName())) {
                return menu;
            }
        }
        JMenu menu = new JMenu(getLabel(name));
        menu.setName(name);
        // File, Edit and View come first, in that order, and Window is always last
        String[] order = { "File", "Edit", "View" };
        // Example: with menus [File, Tools, Window], adding View (a = 2) skips File (b = 0), then
        // stops at Tools (b = -1), giving [File, View, Tools, Window]. A name outside the order,
        // such as Help (a = -1), only stops at Window and goes just before it.
        int index = menuBar.getMenuCount();
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            String other = menuBar.getMenu(i).getName();
            int a = indexOf(order, name), b = indexOf(order, other);
            if ("Window".equals(other) || (a >= 0 && (b < 0 || b > a))) {
                index = i;
                break;
            }
        }
        // Window is appended last; menus added later stop at it in the loop above and go before
        // it.
        if ("Window".equals(name)) {
            index = menuBar.getMenuCount();
        }
        menuBar.add(menu, index);
        return menu;
    }

    /**
     * Linear search with equals. The -1 for an absent name makes the ordering treat that name as
     * coming after File, Edit and View.
     */
    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return the component that a feature registered under the name (see {@link ViewerWidget}),
     * or null
     */
    public JComponent getNamedComponent(String name) {
        // The cast holds because only JComponents, toolbar components and menu items, are stored.
        return (JComponent)namedComponents.get(name);
    }

    /**
     * Add a widget's component to the toolbar named <code>group</code>
     */
    void addToolbarComponent(String group, String name, JComponent component, ViewerWidget widget) {
        // Registered by name first, so getNamedComponent finds the component even when this call
        // creates its toolbar.
        namedComponents.put(name, component);
        // When the component passed is the widget's own getComponent(), it is not added to
        // documentComponents here, so activation events don't toggle it through this list.
        if (widget.isDocumentRequired() && component != widget.getComponent()) {
            documentComponents.add(component);
        }
        // Toolbars are created lazily, one per group name. componentMap keeps them in creation
        // order, which ToolbarPanel uses to place them.
        JToolBar bar = (JToolBar)componentMap.get(group);
        if (bar == null) {
            bar = new JToolBar(getLabel(group));
            bar.setName(group);
            bar.setFloatable(hasFeature(ToolbarFloating.getInstance()));
            componentMap.put(group, bar);
            // ToolbarPanel.addImpl puts the bar at its position in componentMap.
            toolbarPanel.add(bar);
            if (hasFeature(Menus.getInstance())) {
                // Relies on the Toolbars submenu being item 0 of View, as the constructor
                // arranges.
                JMenu toolbars = (JMenu)getMenu("View").getItem(0);
                // Checked at start because new toolbars are visible. ToolbarToggleListener shows
                // or hides the bar to match the item's state.
                JCheckBoxMenuItem item = new JCheckBoxMenuItem(bar.getName(), true);
                item.addActionListener(new ToolbarToggleListener(this, bar, item));
                toolbars.add(item);
            }
        }
        bar.add(component);
        // Every click on a toolbar button rebuilds the Window menu through updateMenuState.
        if (component instanceof javax.swing.AbstractButton) {
            ((javax.swing.AbstractButton)component).addActionListener(new MenuStateListener(this));
        }
    }

    /**
     * Add a widget's menu item at the path, the menu names separated by tabs, e.g.
     * "View\tGoTo\tNextPage". Nothing is added without the Menus feature.
     */
    void addMenuItem(String path, String name, JMenuItem item, ViewerWidget widget) {
        if (!hasFeature(Menus.getInstance())) {
            return;
        }
        // Example: "View\tGoTo\tNextPage" splits into [View, GoTo, NextPage]. It finds the View
        // menu, finds or creates the GoTo submenu, and labels the item with getLabel("NextPage").
        // With no tab, the single name is both the menu and the item's label.
        String[] names = path.split("\t");
        JMenu menu = getMenu(names[0]);
        for (int i = 1; i < names.length - 1; i++) {
            JMenu sub = null;
            for (int j = 0; j < menu.getItemCount(); j++) {
                // The loop doesn't stop at a match, so if several submenus share the name, the
                // last one is used.
                if (menu.getItem(j) instanceof JMenu && names[i].equals(menu.getItem(j).getName())) {
                    sub = (JMenu)menu.getItem(j);
                }
            }
            if (sub == null) {
                sub = new JMenu(getLabel(names[i]));
                sub.setName(names[i]);
                menu.add(sub);
            }
            menu = sub;
        }
        // The last part of the path becomes the item's label, replacing any text it had. The
        // widget name becomes its component name, which getNamedComponent uses.
        item.setText(getLabel(names[names.length - 1]));
        item.setName(name);
        // Quit stays the last item of its menu
        int at = menu.getItemCount();
        if (at > 0 && menu.getItem(at - 1) instanceof AppletMenuItem) {
            at--;
        }
        menu.insert(item, at);
        namedComponents.put(name, item);
        // Unlike toolbar components, every menu item of a widget that requires a document joins
        // documentComponents.
        if (widget.isDocumentRequired()) {
            documentComponents.add(item);
        }
    }

    /**
     * Bring the menus up to date: the Window menu lists the documents.
     */
    void updateMenuState() {
        if (!hasFeature(Menus.getInstance())) {
            return;
        }
        JMenu window = getMenu("Window");
        // Walks backwards so each removal doesn't shift items not yet visited. The null check
        // skips separators, for which JMenu.getItem returns null.
        for (int i = window.getItemCount() - 1; i >= 0; i--) {
            if (window.getItem(i) != null && "document".equals(window.getItem(i).getName())) {
                window.remove(i);
            }
        }
        // Document items are inserted at the top in getAllFrames order, with only the selected
        // frame checked. Other Window items stay below them.
        JInternalFrame[] frames = desktop.getAllFrames();
        for (int i = 0; i < frames.length; i++) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(frames[i].getTitle(), frames[i].isSelected());
            item.setName("document");
            item.addActionListener(new FrameSelectListener(this, frames[i]));
            window.insert(item, i);
        }
    }

    /**
     * Called when the active document changes; <code>closed</code> is set when it changed
     * because a document was closed.
     */
    void activePanelChanged(boolean closed) {
        updateMenuState();
        // Only a Frame ancestor gets a title, so in an applet nothing changes. Example: an active
        // frame titled "a.pdf" gives "a.pdf - PDF Viewer"; with no active panel the title is "PDF
        // Viewer".
        java.awt.Window w = SwingUtilities.getWindowAncestor(this);
        if (w instanceof java.awt.Frame) {
            String title = "PDF Viewer";
            if (activePanel != null) {
                JInternalFrame frame = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, activePanel);
                if (frame != null) {
                    title = frame.getTitle() + " - " + title;
                }
            }
            ((java.awt.Frame)w).setTitle(title);
        }
    }

    /**
     * Return the component dialogs are shown over
     */
    public Component getDialogParent() {
        // Falls back to the viewer itself when no document is active.
        return activePanel != null ? activePanel : this;
    }

    // ------------------------------------------------------------------------------------------
    // Documents

    public void addDocumentPanelListener(DocumentPanelListener l) {
        // A listener that is already registered is not added twice, so it gets each event once.
        synchronized (documentPanelListeners) {
            if (!documentPanelListeners.contains(l)) {
                documentPanelListeners.add(l);
            }
        }
    }

    public void removeDocumentPanelListener(DocumentPanelListener l) {
        synchronized (documentPanelListeners) {
            documentPanelListeners.remove(l);
        }
    }

    /**
     * Send an event of one of the viewer's DocumentPanels to the viewer's listeners
     */
    void raiseDocumentPanelEvent(DocumentPanelEvent event) {
        Object[] l;
        synchronized (documentPanelListeners) {
            // The snapshot is taken under the lock, but listeners are called outside it, so a slow
            // listener doesn't block registration.
            l = documentPanelListeners.toArray();
        }
        for (int i = 0; i < l.length; i++) {
            ((DocumentPanelListener)l[i]).documentUpdated(event);
        }
    }

    /**
     * Return the DocumentPanel of the active document, or null
     */
    public DocumentPanel getActiveDocumentPanel() {
        return activePanel;
    }

    /**
     * Return the DocumentPanel showing the PDF, or null
     */
    public DocumentPanel getDocumentPanel(PDF pdf) {
        // Panels are matched to the PDF by identity; frames whose content pane isn't a
        // DocumentPanel are skipped.
        JInternalFrame[] frames = desktop.getAllFrames();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].getContentPane() instanceof DocumentPanel && ((DocumentPanel)frames[i].getContentPane()).getPDF() == pdf) {
                return (DocumentPanel)frames[i].getContentPane();
            }
        }
        return null;
    }

    /**
     * Close the document's frame (asking first if it has unsaved changes, unless
     * {@link #getUnpromptedDirtyClose} is set)
     */
    public void closeDocumentPanel(DocumentPanel panel) {
        // A panel that is not inside an internal frame is ignored.
        JInternalFrame frame = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, panel);
        if (frame != null) {
            try {
                // setClosed runs the frame's vetoable listeners, such as DirtyCloseVetoListener; a
                // veto leaves the frame and its document open.
                frame.setClosed(true);
            } catch (java.beans.PropertyVetoException e) {
                // The user chose not to close it
            }
        }
    }

    /**
     * Whether documents with unsaved changes are closed without asking
     */
    public boolean getUnpromptedDirtyClose() {
        return unpromptedDirtyClose;
    }

    public void setUnpromptedDirtyClose(boolean unpromptedDirtyClose) {
        this.unpromptedDirtyClose = unpromptedDirtyClose;
    }

    /**
     * Return the JavaScript manager of this viewer
     */
    public JSManager getJSManager() {
        return jsmanager;
    }

    private void openFile() {
        // The file dialog runs in a privileged block. When it yields null, nothing is loaded.
        File file = AccessController.doPrivileged(new OpenFileAction(this));
        if (file != null) {
            loadPDF(file);
        }
    }

    /**
     * Load the file in the background and show it
     */
    public void loadPDF(File file) {
        loadPDF(file, 0);
    }

    /**
     * Load the file in the background and show it at the page, counting from 0. A file that
     * cannot be loaded is reported to the user.
     */
    public void loadPDF(File file, int pageNumber) {
        // The first Importer in feature order whose matches accepts the file is used, and no later
        // importer is tried.
        try {
            for (Iterator i = features.iterator(); i.hasNext();) {
                Object o = i.next();
                if (o instanceof Importer && ((Importer)o).matches(file)) {
                    Importer.ImporterTask task = ((Importer)o).getImporter(this, file);
                    // The page number is set on the task before start is called.
                    task.pageNumber = pageNumber;
                    task.start(this, UIManager.getString("PDFViewer.Loading"));
                    return;
                }
            }
            // A file that no importer accepts is reported the same way as an importer failure:
            // passed to Util.displayThrowable over getDialogParent.
            throw new java.io.IOException("\"" + file + "\": not a file this viewer can open");
        } catch (Exception e) {
            Util.displayThrowable(e, getDialogParent());
        }
    }

    /**
     * Show the PDF under the name
     */
    public void loadPDF(PDF pdf, String name) {
        loadPDF(pdf, name, 0);
    }

    /**
     * Show the PDF under the name, at the page counting from 0, and return its panel. Without the
     * MultiWindow feature, the document shown before is closed first (and null is returned if
     * the user keeps it).
     */
    DocumentPanel loadPDF(PDF pdf, String name, int pageNumber) {
        // Single-window mode closes every existing frame first. The first veto, such as the user
        // keeping unsaved changes, stops the load and returns null, while frames already closed
        // before it stay closed.
        if (!hasFeature(MultiWindow.getInstance())) {
            JInternalFrame[] frames = desktop.getAllFrames();
            for (int i = 0; i < frames.length; i++) {
                try {
                    frames[i].setClosed(true);
                } catch (java.beans.PropertyVetoException e) {
                    return null;
                }
            }
        }
        DocumentPanel panel = new DocumentPanel(this);
        // The created event is raised before setPDF, so listeners see the panel before it holds a
        // document.
        panel.raiseDocumentPanelEvent(DocumentPanelEvent.createdEvent(panel));
        panel.setPDF(pdf);
        // Page 0 is the default and is not set explicitly.
        if (pageNumber > 0) {
            panel.setPageNumber(pageNumber);
        }
        JInternalFrame frame = frameCreator.createFrame(panel, name);
        try {
            // Makes the new frame the selected one; if that is vetoed, the frame stays unselected
            // and loading continues.
            frame.setSelected(true);
        } catch (java.beans.PropertyVetoException e) {
        }
        panel.requestFocusInWindow();
        updateMenuState();
        return panel;
    }

    static class FillingGridBagLayout extends GridBagLayout {
        final PDFViewer viewer;
        FillingGridBagLayout(PDFViewer viewer) {
            this.viewer = viewer;
            this.defaultConstraints.fill = GridBagConstraints.BOTH;
            this.defaultConstraints.weighty = 1.0D;
        }
    }

    /**
     * Asks the user only when the closed property turns true, prompting is on and the panel has
     * unsaved changes.
     */
    static class DirtyCloseVetoListener implements VetoableChangeListener {
        final DocumentPanel panel;
        final JInternalFrame frame;
        final FrameCreator creator;

        DirtyCloseVetoListener(FrameCreator creator, DocumentPanel panel, JInternalFrame frame) {
            this.creator = creator;
            this.panel = panel;
            this.frame = frame;
        }

        public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
            String propertyName = event.getPropertyName();
            if (propertyName.equals("closed") && (Boolean)event.getNewValue() && !this.creator.viewer.getUnpromptedDirtyClose() && this.panel.isDirty()) {
                // Brings the frame forward so the user sees which document the question is about.
                this.frame.toFront();
                // Any answer other than No, including dismissing the dialog, lets the frame close.
                int answer = JOptionPane.showConfirmDialog(this.creator.viewer, UIManager.getString("PDFViewer.ConfirmCloseText"), UIManager.getString("PDFViewer.Confirm"), JOptionPane.YES_NO_OPTION);
                // The veto keeps the frame open.
                if (answer == JOptionPane.NO_OPTION) {
                    throw new PropertyVetoException("Close cancelled", event);
                }
            }

        }
    }

    /**
     * Keeps activePanel matching the desktop's selected frame on each activation, deactivation,
     * iconify and deiconify, and dismantles a frame when it closes.
     */
    static class FrameActivationListener implements InternalFrameListener {
        final JInternalFrame frame;
        final DocumentPanel panel;
        final FrameCreator creator;

        FrameActivationListener(FrameCreator creator, JInternalFrame frame, DocumentPanel panel) {
            this.creator = creator;
            this.frame = frame;
            this.panel = panel;
        }

        public void internalFrameOpened(InternalFrameEvent event) {
        }

        public void internalFrameClosing(InternalFrameEvent event) {
        }

        public void internalFrameIconified(InternalFrameEvent event) {
            this.updateActiveFrame();
        }

        public void internalFrameDeiconified(InternalFrameEvent event) {
            this.updateActiveFrame();
        }

        public void internalFrameActivated(InternalFrameEvent event) {
            this.updateActiveFrame();
        }

        public void internalFrameDeactivated(InternalFrameEvent event) {
            this.updateActiveFrame();
        }

        public void internalFrameClosed(InternalFrameEvent event) {
            // The listener is removed first so this frame's later events no longer reach it.
            // setPDF(null) then detaches the document, and the frame leaves the desktop before
            // updateActiveFrame runs, so it can't be picked as selected.
            this.frame.removeInternalFrameListener(this);
            this.panel.setPDF(null);
            this.frame.removeAll();
            this.frame.dispose();
            this.creator.viewer.desktop.remove(this.frame);
            this.updateActiveFrame();
            // Once the last frame is gone, the counter restarts at 0 and the keyboard focus owner
            // is cleared.
            if (this.creator.viewer.desktop.getComponentCount() == 0) {
                this.creator.viewer.frameCounter = 0;
                KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
            }

            // updateActiveFrame has already called this with false, so the menus and title are
            // refreshed twice, the second time with closed set.
            this.creator.viewer.activePanelChanged(true);
        }

        private void updateActiveFrame() {
            // An iconified selected frame counts as no active document.
            JInternalFrame selected = this.creator.viewer.desktop.getSelectedFrame();
            if (selected != null && selected.isIcon()) {
                selected = null;
            }

            // The old panel always gets a deactivated event first, even when the same panel stays
            // active; the new one then gets activated only if it holds a PDF.
            if (this.creator.viewer.activePanel != null) {
                this.creator.viewer.activePanel.raiseDocumentPanelEvent(DocumentPanelEvent.createDeactivated(this.creator.viewer.activePanel));
            }

            // The cast requires every internal frame's content pane to be a DocumentPanel.
            this.creator.viewer.activePanel = selected != null ? (DocumentPanel)selected.getContentPane() : null;
            if (this.creator.viewer.activePanel != null && this.creator.viewer.activePanel.getPDF() != null) {
                this.creator.viewer.activePanel.raiseDocumentPanelEvent(DocumentPanelEvent.createActivated(this.creator.viewer.activePanel));
            }

            this.creator.viewer.activePanelChanged(false);
        }
    }

    static class FrameSelectListener implements ActionListener {
        final JInternalFrame frame;
        final PDFViewer viewer;

        FrameSelectListener(PDFViewer viewer, JInternalFrame frame) {
            this.viewer = viewer;
            this.frame = frame;
        }

        public void actionPerformed(ActionEvent event) {
            try {
                // A veto is ignored, leaving the selection unchanged.
                this.frame.setSelected(true);
            } catch (PropertyVetoException e) {
            }

        }
    }

    static final class ViewerStarter implements Runnable {
        final File file;
        final int pageNumber;

        ViewerStarter(File file, int pageNumber) {
            this.file = file;
            this.pageNumber = pageNumber;
        }

        public void run() {
            PDFViewer viewer = PDFViewer.newPDFViewer();

            try {
                // If installing the trust manager fails, the trace is printed and the viewer
                // carries on without it.
                KeyStoreTrustManager.install(viewer);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (this.file != null) {
                    viewer.loadPDF(this.file, this.pageNumber);
                }

            } catch (Exception e) {
                throw e;
            }
        }
    }

    static class DocumentActivationListener implements DocumentPanelListener {
        final PDFViewer viewer;
        DocumentActivationListener(PDFViewer viewer) {
            this.viewer = viewer;
        }

        /**
         * Enables every document component on activated and disables them all on deactivated;
         * other event types are ignored. Because updateActiveFrame sends deactivated before
         * activated, switching between documents leaves them enabled.
         */
        public void documentUpdated(DocumentPanelEvent event) {
            if (event.getType() == "activated" || event.getType() == "deactivated") {
                boolean active = event.getType() == "activated";
                Iterator iterator = this.viewer.documentComponents.iterator();

                while (iterator.hasNext()) {
                    JComponent component = (JComponent)iterator.next();
                    component.setEnabled(active);
                }
            }

        }
    }

    static class ToolbarToggleListener implements ActionListener {
        final JComponent toolbar;
        final JCheckBoxMenuItem toolbarItem;
        final PDFViewer viewer;

        ToolbarToggleListener(PDFViewer viewer, JComponent toolbar, JCheckBoxMenuItem toolbarItem) {
            this.viewer = viewer;
            this.toolbar = toolbar;
            this.toolbarItem = toolbarItem;
        }

        public void actionPerformed(ActionEvent event) {
            // The bar's visibility follows the check box, so unchecking hides the toolbar and
            // checking shows it again.
            this.toolbar.setVisible(this.toolbarItem.getState());
        }
    }

    static class MenuStateListener implements ActionListener {
        final PDFViewer viewer;

        MenuStateListener(PDFViewer viewer) {
            this.viewer = viewer;
        }

        public void actionPerformed(ActionEvent event) {
            this.viewer.updateMenuState();
        }
    }

    static class MenuBarAncestorListener implements PropertyChangeListener {
        final PDFViewer viewer;

        MenuBarAncestorListener(PDFViewer viewer) {
            this.viewer = viewer;
        }

        /**
         * Runs on every ancestor change, so moving the panel into another window attaches the same
         * menu bar there. An applet ancestor is preferred over a frame.
         */
        public void propertyChange(PropertyChangeEvent event) {
            String propertyName = event.getPropertyName();
            if ("ancestor".equals(propertyName)) {
                boolean browserApplet = Util.isBrowserApplet(this.viewer);
                JApplet applet = (JApplet)SwingUtilities.getAncestorOfClass(JApplet.class, this.viewer);
                JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, this.viewer);
                if (applet != null) {
                    applet.setJMenuBar(this.viewer.menuBar);
                    ArrayList items = new ArrayList();

                    for(int i = 0; i < this.viewer.menuBar.getMenuCount(); ++i) {
                        items.add(this.viewer.menuBar.getMenu(i));
                    }

                    // The list grows while walking it, so nested submenus are visited too
                    for(int i = 0; i < items.size(); ++i) {
                        JMenuItem item = (JMenuItem)items.get(i);
                        // Each AppletMenuItem, such as Quit, is told whether the viewer runs in a
                        // browser applet. Separators come back from getItem as null and fall
                        // through both checks.
                        if (item instanceof AppletMenuItem) {
                            ((AppletMenuItem)item).setBrowserApplet(browserApplet);
                        } else if (item instanceof JMenu) {
                            for(int j = 0; j < ((JMenu)item).getItemCount(); ++j) {
                                items.add(((JMenu)item).getItem(j));
                            }
                        }
                    }
                } else if (frame != null) {
                    // Outside an applet, the enclosing JFrame gets the menu bar; with neither
                    // ancestor nothing is attached.
                    frame.setJMenuBar(this.viewer.menuBar);
                }
            }

        }
    }

    static class ToolbarFrameCloseListener implements InternalFrameListener {
        final String name;
        final JInternalFrame frame;
        final PDFViewer viewer;

        ToolbarFrameCloseListener(PDFViewer viewer, String name, JInternalFrame frame) {
            this.viewer = viewer;
            this.name = name;
            this.frame = frame;
        }

        public void internalFrameClosing(InternalFrameEvent event) {
            // Uses the Toolbars submenu at item 0 of View, as the constructor arranges.
            JMenu menu = (JMenu)this.viewer.getMenu("View").getItem(0);

            for(int i = 0; i < menu.getItemCount(); ++i) {
                // Matches by item text, which addToolbarComponent sets to the toolbar's group
                // name.
                if (this.name.equals(menu.getItem(i).getText())) {
                    ((JCheckBoxMenuItem)menu.getItem(i)).setState(false);
                }
            }

            // The frame is disposed of here, during closing, rather than waiting for
            // internalFrameClosed.
            this.frame.dispose();
        }

        public void internalFrameOpened(InternalFrameEvent event) {
        }

        public void internalFrameClosed(InternalFrameEvent event) {
        }

        public void internalFrameIconified(InternalFrameEvent event) {
        }

        public void internalFrameDeiconified(InternalFrameEvent event) {
        }

        public void internalFrameActivated(InternalFrameEvent event) {
        }

        public void internalFrameDeactivated(InternalFrameEvent event) {
        }
    }

    /**
     * Places each added toolbar at the same relative position it has in componentMap, whatever
     * index the caller asked for.
     */
    static class ToolbarPanel extends JPanel {
        final PDFViewer viewer;
        ToolbarPanel(PDFViewer viewer, LayoutManager layout) {
            super(layout);
            this.viewer = viewer;
        }

        @Override
        protected void addImpl(Component component, Object constraints, int index) {
            // Example: componentMap holds [Nav, Zoom, Tools] and the panel already contains Nav
            // and Tools. Adding Zoom counts Nav, stops at Zoom with position 1, and 1 < 2 gives
            // index 1, so the order is [Nav, Zoom, Tools]. A component not in the map keeps the
            // caller's index.
            int position = 0;
            Iterator iterator = this.viewer.componentMap.values().iterator();

            // Keep components in the same order as they appear in the map
            while(iterator.hasNext()) {
                Object entry = iterator.next();
                if (entry == component) {
                    // The number of earlier map entries already in this panel becomes its child index. If
                    // there are fewer children than that, -1 appends it instead.
                    index = position < this.getComponentCount() ? position : -1;
                    break;
                }

                if (entry instanceof Component && ((Component) entry).getParent() == this) {
                    ++position;
                }
            }

            super.addImpl(component, constraints, index);
        }

    }
}
