/*
 * Builds the on-page component for note annotations and, on a double click, a dialog whose
 * EditorPanel edits the note's text, font, size, colours, alignment and callout. Each control gets
 * its own listener object holding the panel, the factory, the note and, where needed, the editor
 * pane and a Preferences node. A listener writes its change straight to the note's style, applies
 * the same change to the editor's selection when rich text is on, and, when a Preferences node
 * exists, saves the choice under a "feature.AnnotationTextFactory.addDefault..." key. The text
 * itself is written back only when the editor pane loses focus, either as plain text or as XFA
 * rich text built by a SAX handler. The factory's editor field is shared state: edit sets it, the
 * dialog's close handler clears it, and onSelect reads it to give the text focus after a delayed
 * thread finds the pane showing.
 */
package org.galteza.pdf2.viewer2.feature;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.xml.parsers.SAXParserFactory;

import org.galteza.pdf2.AnnotationNote;
import org.galteza.pdf2.PDFAnnotation;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.StandardFont;
import org.galteza.pdf2.viewer2.AnnotationComponentFactory;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.PagePanel;
import org.galteza.pdf2.viewer2.Util;
import org.galteza.util.ColorChoicePanel;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An {@link AnnotationComponentFactory} for text annotations: they can be dragged, and a double
 * click opens an editor for their text, font, size, colours, alignment and callout. The choices
 * made are remembered as the defaults for new annotations.
 */
public class AnnotationTextFactory extends AnnotationComponentFactory {

    /**
     * Entries of the size combo. FontSizeListener turns "Auto" into 0 and strips the "pt" suffix,
     * so "14pt" becomes size 14.
     */
    private static final String[] SIZES = { "Auto", "8pt", "9pt", "10pt", "11pt", "12pt", "14pt", "18pt", "24pt", "36pt" };
    /**
     * The panel of the dialog opened last by edit. It is cleared when that dialog closes and read
     * by onSelect.
     */
    private EditorPanel editor;
    /**
     * Read by edit each time it builds an EditorPanel, so a change only affects editors opened
     * afterwards.
     */
    private boolean richText;

    public AnnotationTextFactory() {
        super("AnnotationTextFactory");
    }

    /**
     * Whether the text is edited as rich text (kept as XFA rich text on the annotation)
     */
    public void setRichText(boolean richText) {
        this.richText = richText;
    }

    /**
     * createComponent and edit cast the annotation to AnnotationNote, which holds only for the
     * annotations this method accepts.
     */
    public boolean matches(PDFAnnotation annotation) {
        return annotation instanceof AnnotationNote;
    }

    /**
     * The base factory builds the component. Only an annotation that is not read-only is made
     * draggable and opens the editor on a double click, so a read-only note can be neither moved
     * nor edited here.
     */
    public JComponent createComponent(final PagePanel pagePanel, final PDFAnnotation annotation) {
        JComponent c = super.createComponent(pagePanel, annotation);
        if (!annotation.isReadOnly()) {
            makeComponentDraggable(c, annotation, true);
            c.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        // The editor is opened for the document panel that shows this page.
                        edit(pagePanel.getDocumentPanel(), (AnnotationNote)annotation);
                    }
                }
            });
        }
        return c;
    }

    /**
     * The per-user node for this class's package, or null when it can't be reached, since any
     * Throwable is caught. Every user of the node checks for null, so choices are then simply not
     * remembered.
     */
    private static Preferences preferences() {
        try {
            return Preferences.userNodeForPackage(AnnotationTextFactory.class);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Open the editor for the annotation. When it is closed, the page is drawn again.
     */
    void edit(final DocumentPanel panel, final AnnotationNote annot) {
        // The dialog title is the note's subject, or an empty string when the note has none.
        final JDialog dialog = Util.newJDialog(panel, annot.getSubject() == null ? "" : annot.getSubject(), false);
        // A new panel is built on each call, using the current rich text setting. It is kept in
        // the field so onSelect can reach its editor pane.
        editor = new EditorPanel(this, annot, richText, preferences());
        dialog.setContentPane(editor);
        // Closing through the window frame disposes the dialog, which then fires windowClosed.
        // There the editor field is cleared, the document is marked changed and the note's page is
        // redrawn, whether or not anything was edited.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                editor = null;
                panel.setDirty(true);
                panel.redraw(annot.getPage());
            }
            public void windowClosing(WindowEvent e) {
                dialog.dispose();
            }
        });
        // pack sizes the dialog to the panel's preferred size, which includes the 400 by 200
        // scroller, before it is placed relative to the document panel.
        dialog.pack();
        dialog.setLocationRelativeTo(panel);
        dialog.setVisible(true);
    }

    /**
     * Called once the editor is shown: the text gets the keyboard focus
     */
    void onSelect() {
        // Does nothing when no editor is open, for example when the dialog closed before the
        // delayed call ran.
        if (editor != null) {
            editor.editorPane.requestFocusInWindow();
        }
    }

    /**
     * The editor of one text annotation
     */
    static class EditorPanel extends JPanel {
        /**
         * The text area. Its text is copied into the note only when it loses focus.
         */
        final JEditorPane editorPane;

        /**
         * Builds the toolbar row and the scrolled text pane for one note. Every control writes its
         * change to the note as soon as it is used.
         */
        EditorPanel(AnnotationTextFactory factory, AnnotationNote annot, boolean richtext, Preferences preferences) {
            // Leaves 5-pixel gaps between the toolbar row and the scroller.
            super(new BorderLayout(5, 5));
            PDFStyle style = annot.getStyle();
            if (style == null) {
                // A note made without a text style gets one (the first font, at the automatic size,
                // in black) for the controls below to change
                style = new PDFStyle();
                style.setFont(new StandardFont(StandardFont.HELVETICA), 0);
                style.setFillColor(Color.black);
                annot.setStyle(style);
            }
            JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));

            // The three standard fonts offered. FontRenderer shows each one by its base name.
            PDFFont[] fonts = { new StandardFont(StandardFont.HELVETICA), new StandardFont(StandardFont.TIMES), new StandardFont(StandardFont.COURIER) };
            JComboBox fontNames = new JComboBox(fonts);
            fontNames.setRenderer(new FontRenderer(this, factory));
            // Selects the entry whose base name equals the style's font. When none matches, or the
            // style has no font, the combo keeps its first entry.
            for (int i = 0; style.getFont() != null && i < fonts.length; i++) {
                if (fonts[i].getBaseName().equals(style.getFont().getBaseName())) {
                    fontNames.setSelectedIndex(i);
                }
            }
            tools.add(fontNames);
            JComboBox fontSizeCombo = new JComboBox(SIZES);
            // Size 0 is shown as "Auto", and other sizes are rounded, so 10.4 selects "10pt". A
            // size that is not in SIZES, such as 13, matches no entry.
            fontSizeCombo.setSelectedItem(style.getFontSize() == 0 ? "Auto" : Math.round(style.getFontSize()) + "pt");
            tools.add(fontSizeCombo);

            editorPane = new WrappingEditorPane(this, factory);
            // The content type is set before setText, so in rich text mode the contents are parsed
            // as HTML.
            if (richtext) {
                editorPane.setContentType("text/html");
            }
            editorPane.setText(annot.getContents());
            editorPane.addFocusListener(new ContentsFocusListener(this, factory, richtext, editorPane, annot));
            // Gives the text the keyboard focus once the dialog first shows it, through
            // ShowingListener and SelectThread.
            editorPane.addHierarchyListener(new ShowingListener(this, factory, editorPane));
            // The combo listeners are added after the initial selections above. Selecting the
            // note's current font and size therefore neither rewrites the style nor saves a
            // preference.
            fontNames.addActionListener(new FontListener(this, factory, fontNames, annot, richtext, editorPane, preferences));
            fontSizeCombo.addActionListener(new FontSizeListener(this, factory, annot, fontSizeCombo, richtext, editorPane, preferences));

            tools.add(ColorChoicePanel.createButton("Text", (Color)style.getFillColor(), false, new TextColorListener(this, factory, annot, richtext, editorPane, preferences)));
            // The background and border buttons start from the note's background style, or from
            // null when the note has none.
            PDFStyle background = annot.getBackgroundStyle();
            tools.add(ColorChoicePanel.createButton("Background", background == null ? null : (Color)background.getFillColor(), true, new BackgroundColorListener(this, factory, annot, preferences)));
            tools.add(ColorChoicePanel.createButton("Border", background == null ? null : (Color)background.getLineColor(), false, new BorderColorListener(this, factory, annot, preferences)));
            // The index 0, 1 or 2 of each button is the alignment value stored on the style, so
            // this order must match the StyleConstants order used in AlignListener.
            String[] aligns = { "Left", "Center", "Right" };
            for (int i = 0; i < aligns.length; i++) {
                JButton align = new JButton(aligns[i]);
                align.addActionListener(new AlignListener(this, factory, annot, i, richtext, editorPane, preferences));
                tools.add(align);
            }
            // A callout counts only when it has at least four values, a start point and an end
            // point.
            float[] callout = annot.getCallout();
            boolean hasCallout = callout != null && callout.length >= 4;
            // The selector starts from the saved default arrow, or "OpenArrow" when none is saved
            // or there is no Preferences node, rather than from the note's own ending. It receives
            // hasCallout as its enabled flag.
            tools.add(new CalloutEndingSelector(this, preferences == null ? "OpenArrow" : preferences.get("feature.AnnotationTextFactory.addDefaultCalloutArrow", "OpenArrow"), hasCallout, factory, annot, preferences));
            // Without a callout there is nothing to bend, so the elbow buttons are left out.
            if (hasCallout) {
                // add returns the button it was given, so setName names that button.
                tools.add(new JButton(new AddElbowAction(this, factory, annot, preferences))).setName("Elbow");
                tools.add(new JButton(new RemoveElbowAction(this, factory, annot, preferences))).setName("NoElbow");
            }

            add(tools, BorderLayout.NORTH);
            JScrollPane scroller = new JScrollPane(editorPane);
            scroller.setPreferredSize(new Dimension(400, 200));
            add(scroller, BorderLayout.CENTER);
        }

        /**
         * Convert the editor's HTML to an XFA rich text body
         */
        String convertToRichText(String html) throws Exception {
            // Parses the editor's HTML as XML with a default SAX parser, and XfaRichTextHandler
            // writes the XFA body into out. Input that is not well-formed XML makes parse throw,
            // which ContentsFocusListener catches and prints, leaving the note's rich text as it
            // was.
            StringBuffer out = new StringBuffer();
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(html)), new XfaRichTextHandler(this, out));
            return out.toString();
        }

        /**
         * Keeps only the p, b, i and span elements inside body, after renaming u and font to span.
         * Other elements are dropped, but their text inside body is kept; text outside body, for
         * example in head, is ignored.
         */
        static class XfaRichTextHandler extends DefaultHandler {
            /**
             * inBody gates all output, and inParagraph decides whether a newline becomes a line
             * break.
             */
            private boolean inBody, inParagraph;
            final StringBuffer out;
            final AnnotationTextFactory.EditorPanel editorPanel;
            XfaRichTextHandler(AnnotationTextFactory.EditorPanel editorPanel, StringBuffer out) {
                this.editorPanel = editorPanel;
                this.out = out;
            }

            public void startDocument() { 
                // Opens the XHTML body with the XFA namespace and spec attribute. endDocument
                // closes it once parsing completes, so even empty input gives one body element.
                out.append("<body xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\" xfa:spec=\"2.0.2\">");
            }
  
            /**
             * A u becomes a span with an underline style. A font becomes a span whose style
             * carries its colour and face, so a font element with color #ff0000 and face Serif
             * gives color:#ff0000;font-family:"Serif";. The attributes are replaced, so any other
             * attribute of these two elements is lost.
             */
            public void startElement(String ns, String ln, String qn, Attributes a) { 
                if (qn.equals("u")) {
                    qn = "span";
                    AttributesImpl a2 = new AttributesImpl();
                    a2.addAttribute(null, null, "style", "CDATA", "text-decoration:underline");
                    a = a2;
                } else if (qn.equals("font")) {
                    qn = "span";
                    String s = "";
                    String v = a.getValue("color");
                    if (v != null)
                        s += "color:"+v+";";
                    v = a.getValue("face");
                    if (v != null)
                        s += "font-family:\""+v+"\";";
                    AttributesImpl a2 = new AttributesImpl();
                    a2.addAttribute(null, null, "style", "CDATA", s);
                    a = a2;
                }
                if (qn.equals("body"))
                    inBody = true;
                else if (inBody && (qn.equals("p") || qn.equals("b") || qn.equals("i") || qn.equals("span"))) {
                    if (qn.equals("p")) {
                        inParagraph = true;
                    }
                    out.append("<"+qn);
                    String s = a.getValue("style");
                    if (s != null) {
                        // The style is written inside double quotes, so quotes in it, such as those around
                        // font-family, become &quot;.
                        s = s.replaceAll("\"", "&quot;");
                        out.append(" style=\""+s+"\"");
                    }
                    out.append(">");
                }
            }

            public void endElement(String ns, String ln, String qn) { 
                // Renames the same way as startElement, so a closing font or u writes a closing
                // span that matches its opening one.
                if (qn.equals("font") || qn.equals("u"))
                    qn = "span";
        
                if (qn.equals("body")) 
                    inBody = false;
                else if (inBody && (qn.equals("p") || qn.equals("b") || qn.equals("i") || qn.equals("span"))) {
                    out.append("</"+qn+">");
                    if (qn.equals("p")) {
                        inParagraph = false;
                    }
                }
            }
  
            /**
             * Inside body, each run of spaces within one call becomes a single space, a newline
             * becomes a line break only inside a paragraph, carriage returns are dropped, and &
             * and < are escaped. For example, "a  b\nc" inside a p gives "a b", a line break, then
             * "c". The space state restarts with each call, so a run split across two calls can
             * keep two spaces.
             */
            public void characters(char[] ch, int start, int length) {
                if (inBody) {
                    boolean wascw = false;
                    for (int i=0;i<length;i++) {
                        char c = ch[start+i];
                        if (c == ' ') {
                            if (!wascw) {
                                out.append(c);
                                wascw = true;
                            }
                        } else if (c == '\n') {
                            if (inParagraph) {
                                out.append("<br/>");
                            }
                        } else if (c == '\r') {
                        } else {
                            if (c == '&')
                                out.append("&amp;");
                            else if (c == '<')
                                out.append("&lt;");
                            else
                                out.append(c);
                            wascw = false;
                        }
                    }
                }
            }
  
            public void endDocument() { 
                out.append("</body>");
            }
        }

        static class TextColorListener implements ColorChoicePanel.ColorChoiceListener {
            final AnnotationTextFactory factory;
            final AnnotationNote annot;
            final boolean richtext;
            final JEditorPane editorPane;
            final Preferences preferences;
            final AnnotationTextFactory.EditorPanel editorPanel;
            TextColorListener(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory, AnnotationNote annot, boolean richtext, JEditorPane editorPane, Preferences preferences) {
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.annot = annot;
                this.richtext = richtext;
                this.editorPane = editorPane;
                this.preferences = preferences;
            }
            /**
             * The style is changed and then set back on the note, so the note takes the new colour
             * whether or not getStyle returned a copy.
             */
            public void colorChosen(Color c) {
                PDFStyle style = annot.getStyle();
                style.setFillColor(c);
                annot.setStyle(style);
                if (richtext) {
                    // A StyledEditorKit action finds its editor from the event source. When the
                    // source is that editor, ForegroundAction decodes the command string as the
                    // colour, so both are set here.
                    new StyledEditorKit.ForegroundAction("bfo-set-color", c).actionPerformed(new ActionEvent(editorPane, ActionEvent.ACTION_PERFORMED, Util.encodeColor(c)));
                }
                if (preferences != null)
                    ColorChoicePanel.saveColor(preferences, "feature.AnnotationTextFactory.addDefaultTextColor", c);
            }
        }

        static class BackgroundColorListener implements ColorChoicePanel.ColorChoiceListener {
            final AnnotationTextFactory factory;
            final AnnotationNote annot;
            final Preferences preferences;
            final AnnotationTextFactory.EditorPanel editorPanel;
            BackgroundColorListener(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory, AnnotationNote annot, Preferences preferences) {
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.annot = annot;
                this.preferences = preferences;
            }
            /**
             * A null colour clears the fill and resets opacity to 100. Otherwise the colour's
             * alpha becomes the note's opacity as a percentage and the fill keeps only red, green
             * and blue; alpha 128 gives round(50.2) = 50.
             */
            public void colorChosen(Color c) {
                PDFStyle style = annot.getBackgroundStyle();
                if (c == null) {
                    annot.setOpacity(100);
                    style.setFillColor(null);
                } else {
                    annot.setOpacity(Math.round(c.getAlpha()/255f*100));
                    style.setFillColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));
                }
                annot.setBackgroundStyle(style);
                if (preferences != null)
                    ColorChoicePanel.saveColor(preferences, "feature.AnnotationTextFactory.addDefaultBackgroundColor", c);
            }
        }

        static class BorderColorListener implements ColorChoicePanel.ColorChoiceListener {
            final AnnotationTextFactory factory;
            final AnnotationNote annot;
            final Preferences preferences;
            final AnnotationTextFactory.EditorPanel editorPanel;
            BorderColorListener(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory, AnnotationNote annot, Preferences preferences) {
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.annot = annot;
                this.preferences = preferences;
            }
            /**
             * Sets the line colour of the background style, including null, and saves it as the
             * default border colour.
             */
            public void colorChosen(Color c) {
                PDFStyle style = annot.getBackgroundStyle();
                style.setLineColor(c);
                annot.setBackgroundStyle(style);
                if (preferences != null)
                    ColorChoicePanel.saveColor(preferences, "feature.AnnotationTextFactory.addDefaultBorderColor", c);
            }
        }

        static class ContentsFocusListener implements FocusListener {
            final AnnotationTextFactory factory;
            final boolean richtext;
            final JEditorPane editorPane;
            final AnnotationNote annot;
            final AnnotationTextFactory.EditorPanel editorPanel;
            ContentsFocusListener(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory, boolean richtext, JEditorPane editorPane, AnnotationNote annot) {
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.richtext = richtext;
                this.editorPane = editorPane;
                this.annot = annot;
            }
            public void focusGained(FocusEvent e) {
            }
            /**
             * The text goes back to the note only here. In rich text mode the HTML is converted
             * first; in plain mode the text is copied as it is.
             */
            public void focusLost(FocusEvent e) {
                if (richtext) {
                    try {
                        annot.setRichTextContents(editorPanel.convertToRichText(editorPane.getText()));
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else {
                    annot.setContents(editorPane.getText());
                }
            }
        }

        static class FontListener implements ActionListener {
            final AnnotationTextFactory factory;
            final JComboBox fontNames;
            final AnnotationNote annot;
            final boolean richtext;
            final JEditorPane editorPane;
            final Preferences preferences;
            final AnnotationTextFactory.EditorPanel editorPanel;
            FontListener(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory, JComboBox fontNames, AnnotationNote annot, boolean richtext, JEditorPane editorPane, Preferences preferences) {
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.fontNames = fontNames;
                this.annot = annot;
                this.richtext = richtext;
                this.editorPane = editorPane;
                this.preferences = preferences;
            }
            /**
             * Changes the font but keeps the current size, and saves the base name as the default
             * font. In rich text mode, FontFamilyAction reads the command string as the family for
             * the selection.
             */
            public void actionPerformed(ActionEvent evt) {
                PDFFont pdff = (PDFFont)fontNames.getSelectedItem();
                String value = pdff.getBaseName();
                PDFStyle style = annot.getStyle();
                style.setFont(pdff, style.getFontSize());
                annot.setStyle(style);
                if (richtext) {
                    new StyledEditorKit.FontFamilyAction("bfo-set-fontfamily", value).actionPerformed(new ActionEvent(editorPane, ActionEvent.ACTION_PERFORMED, value));
                }
                if (preferences != null)
                    preferences.put("feature.AnnotationTextFactory.addDefaultFont", value);
        
            }
        }

        static class FontRenderer extends DefaultListCellRenderer {
            final AnnotationTextFactory factory;
            final AnnotationTextFactory.EditorPanel editorPanel;
            FontRenderer(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory) {
                this.editorPanel = editorPanel;
                this.factory = factory;
            }
            /**
             * Passes the font's base name to the default renderer instead of the font object.
             */
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, ((PDFFont)value).getBaseName(), index, isSelected, cellHasFocus);
            }
        }

        static class FontSizeListener implements ActionListener {
            final AnnotationTextFactory factory;
            final AnnotationNote annot;
            final JComboBox fontSizeCombo;
            final boolean richtext;
            final JEditorPane editorPane;
            final Preferences preferences;
            final AnnotationTextFactory.EditorPanel editorPanel;
            FontSizeListener(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory, AnnotationNote annot, JComboBox fontSizeCombo, boolean richtext, JEditorPane editorPane, Preferences preferences) {
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.annot = annot;
                this.fontSizeCombo = fontSizeCombo;
                this.richtext = richtext;
                this.editorPane = editorPane;
                this.preferences = preferences;
            }
            /**
             * "Auto" becomes 0 and "18pt" becomes 18. The number is set with the current font,
             * applied to the selection in rich text mode (FontSizeAction parses the command string
             * as the size), and saved with "pt" added back, so Auto is saved as "0pt". A value
             * that parseInt rejects ends the method before anything is saved.
             */
            public void actionPerformed(ActionEvent evt) {
                try {
                    PDFStyle style = annot.getStyle();
                    String value = (String)fontSizeCombo.getSelectedItem();
                    try {
                        // Auto font size
                        if (value.equalsIgnoreCase("Auto"))
                            value = "0";
                        else if (value.endsWith("pt"))
                            value = value.substring(0, value.length()-2);
                
                        style.setFont(style.getFont(), Integer.parseInt(value));
                        annot.setStyle(style);
                        if (richtext) {
                            new StyledEditorKit.FontSizeAction("bfo-set-fontsize", Integer.parseInt(value)).actionPerformed(new ActionEvent(editorPane, ActionEvent.ACTION_PERFORMED, value));
                        }
                    } catch (NumberFormatException e) {
                        throw e;
                    }
            
                    try {
                        if (preferences != null)
                            preferences.put("feature.AnnotationTextFactory.addDefaultFontSize", value+"pt");
                    } catch (NumberFormatException e) {
                        throw e;
                    }
                } catch (NumberFormatException e) {
                    // sizes that are not whole numbers are ignored
                }
            }
        }

        static class WrappingEditorPane extends JEditorPane {
            final AnnotationTextFactory factory;
            final AnnotationTextFactory.EditorPanel editorPanel;
            WrappingEditorPane(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory) {
                this.editorPanel = editorPanel;
                this.factory = factory;
            }
            /**
             * Tracking the viewport width makes the pane as wide as the scroller, so long lines
             * wrap instead of scrolling sideways.
             */
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }
        }

        /**
         * Waits for the pane to be part of a showing hierarchy before focus is requested.
         */
        static class ShowingListener implements HierarchyListener {
            final AnnotationTextFactory factory;
            final JEditorPane editorPane;
            final AnnotationTextFactory.EditorPanel editorPanel;
            ShowingListener(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory, JEditorPane editorPane) {
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.editorPane = editorPane;
            }
            /**
             * The listener removes itself the first time the pane is showing, so onSelect is scheduled
             * only once per listener.
             */
            public void hierarchyChanged(HierarchyEvent e) {
                if (editorPane.isShowing()) {
                    editorPane.removeHierarchyListener(this);
                    new SelectThread(this).start();
                }
            }
        }

        /**
         * Sleeps 200 ms off the event thread, then on the event thread calls onSelect if the
         * pane's grandparent, the scroll pane around its viewport, is still visible. An
         * interrupted sleep still goes on to schedule the call.
         */
        static class SelectThread extends Thread {
            final ShowingListener listener;
            SelectThread(ShowingListener listener) {
                this.listener = listener;
            }
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) { }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (listener.editorPane.getParent().getParent().isVisible())
                            listener.factory.onSelect();
                    }
                });
            }
        }

        static class CalloutEndingSelector extends LineEndingSelector {
            final AnnotationTextFactory factory;
            final AnnotationNote annot;
            final Preferences preferences;
            final AnnotationTextFactory.EditorPanel editorPanel;
            CalloutEndingSelector(AnnotationTextFactory.EditorPanel editorPanel, String ending, boolean enabled, AnnotationTextFactory factory, AnnotationNote annot, Preferences preferences) {
                super(ending, enabled);
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.annot = annot;
                this.preferences = preferences;
            }

            /**
             * The new ending is set on the note and saved as the default arrow before the base
             * class handles the event.
             */
            public void itemStateChanged(ItemEvent e2) {
                String ending = getSelectedEnding();
                annot.setCalloutEnding(ending);
                if (preferences != null)
                    preferences.put("feature.AnnotationTextFactory.addDefaultCalloutArrow", ending);
        
                super.itemStateChanged(e2);
            }
        }

        static class AlignListener implements ActionListener {
            final AnnotationTextFactory factory;
            final AnnotationNote annot;
            final int alignval;
            final boolean richtext;
            final JEditorPane editorPane;
            final Preferences preferences;
            final AnnotationTextFactory.EditorPanel editorPanel;
            AlignListener(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory, AnnotationNote annot, int alignval, boolean richtext, JEditorPane editorPane, Preferences preferences) {
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.annot = annot;
                this.alignval = alignval;
                this.richtext = richtext;
                this.editorPane = editorPane;
                this.preferences = preferences;
            }
            /**
             * Stores 0, 1 or 2 on the style and saves it as the default alignment. In rich text
             * mode it is mapped to StyleConstants, so the Center button's 1 gives ALIGN_CENTER,
             * and AlignmentAction parses that number from the command string.
             */
            public void actionPerformed(ActionEvent evt) {
                PDFStyle style = annot.getStyle();
                style.setTextAlign(alignval);
                annot.setStyle(style);
                if (richtext) {
                    int a = new int[] { StyleConstants.ALIGN_LEFT, StyleConstants.ALIGN_CENTER, StyleConstants.ALIGN_RIGHT }[alignval];
                    new StyledEditorKit.AlignmentAction("bfo-set-alignment", a).actionPerformed(new ActionEvent(editorPane, ActionEvent.ACTION_PERFORMED, Integer.toString(a)));
                }
                if (preferences != null)
                    preferences.put("feature.AnnotationTextFactory.addDefaultTextAlign", Integer.toString(alignval));
        
            }
        }

        static class AddElbowAction extends AbstractAction {
            final AnnotationTextFactory factory;
            final AnnotationNote annot;
            final Preferences preferences;
            final AnnotationTextFactory.EditorPanel editorPanel;
            AddElbowAction(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory, AnnotationNote annot, Preferences preferences) {
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.annot = annot;
                this.preferences = preferences;
            }
            /**
             * Only a straight callout of exactly four values gets an elbow: a midpoint is inserted
             * as the second point, so [0,0,100,50] becomes [0,0,50,25,100,50]. The elbow default
             * is saved as true either way.
             */
            public void actionPerformed(ActionEvent evt) {
                float[] cpoints = annot.getCallout();
                if (cpoints.length == 4) {
                    float[] cpoints2 = new float[cpoints.length+2];
                    System.arraycopy(cpoints, 0, cpoints2, 0, 2);
                    // The end point and anything after it shift up by two places to make room for
                    // the midpoint.
                    System.arraycopy(cpoints, 2, cpoints2, 4, cpoints.length-2);
                    cpoints2[2] = cpoints[0]+(cpoints[2]-cpoints[0])/2;
                    cpoints2[3] = cpoints[1]+(cpoints[3]-cpoints[1])/2;
                    annot.setCallout(cpoints2);
                }
                if (preferences != null)
                    preferences.putBoolean("feature.AnnotationTextFactory.addDefaultCalloutElbow", true);
        
            }
        }

        static class RemoveElbowAction extends AbstractAction {
            final AnnotationTextFactory factory;
            final AnnotationNote annot;
            final Preferences preferences;
            final AnnotationTextFactory.EditorPanel editorPanel;
            RemoveElbowAction(AnnotationTextFactory.EditorPanel editorPanel, AnnotationTextFactory factory, AnnotationNote annot, Preferences preferences) {
                this.editorPanel = editorPanel;
                this.factory = factory;
                this.annot = annot;
                this.preferences = preferences;
            }
            public void actionPerformed(ActionEvent evt) {
                float[] cpoints = annot.getCallout();
                // Only a callout with at least six values loses its second point. For example,
                // [x0,y0,xm,ym,x1,y1] becomes [x0,y0,x1,y1]. The preference is set to false either way.
                if (cpoints.length >= 6) {
                    float[] cpoints2 = new float[cpoints.length-2];
                    System.arraycopy(cpoints, 0, cpoints2, 0, 2);
                    // Everything from index 4 on moves down by two, over the removed point.
                    System.arraycopy(cpoints, 4, cpoints2, 2, cpoints.length-4);
                    annot.setCallout(cpoints2);
                }
                if (preferences != null)
                    preferences.putBoolean("feature.AnnotationTextFactory.addDefaultCalloutElbow", false);
        
            }
        }
    }
}
