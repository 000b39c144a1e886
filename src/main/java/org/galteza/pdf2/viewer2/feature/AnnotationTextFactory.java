package org.galteza.pdf2.viewer2.feature;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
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
import org.xml.sax.InputSource;

/**
 * An {@link AnnotationComponentFactory} for text annotations: they can be dragged, and a double
 * click opens an editor for their text, font, size, colours, alignment and callout. The choices
 * made are remembered as the defaults for new annotations.
 */
public class AnnotationTextFactory extends AnnotationComponentFactory {

    private static final String[] SIZES = { "Auto", "8pt", "9pt", "10pt", "11pt", "12pt", "14pt", "18pt", "24pt", "36pt" };
    private EditorPanel editor;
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

    public boolean matches(PDFAnnotation annotation) {
        return annotation instanceof AnnotationNote;
    }

    public JComponent createComponent(final PagePanel pagePanel, final PDFAnnotation annotation) {
        JComponent c = super.createComponent(pagePanel, annotation);
        if (!annotation.isReadOnly()) {
            makeComponentDraggable(c, annotation, true);
            c.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        edit(pagePanel.getDocumentPanel(), (AnnotationNote)annotation);
                    }
                }
            });
        }
        return c;
    }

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
        final JDialog dialog = Util.newJDialog(panel, annot.getSubject() == null ? "" : annot.getSubject(), false);
        editor = new EditorPanel(this, annot, richText, preferences());
        dialog.setContentPane(editor);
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
        dialog.pack();
        dialog.setLocationRelativeTo(panel);
        dialog.setVisible(true);
    }

    /**
     * Called once the editor is shown: the text gets the keyboard focus
     */
    void onSelect() {
        if (editor != null) {
            editor.editorPane.requestFocusInWindow();
        }
    }

    /**
     * The editor of one text annotation
     */
    static class EditorPanel extends JPanel {
        final JEditorPane editorPane;

        EditorPanel(AnnotationTextFactory factory, AnnotationNote annot, boolean richtext, Preferences preferences) {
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

            PDFFont[] fonts = { new StandardFont(StandardFont.HELVETICA), new StandardFont(StandardFont.TIMES), new StandardFont(StandardFont.COURIER) };
            JComboBox fontNames = new JComboBox(fonts);
            fontNames.setRenderer(new AnnotationTextFactory$EditorPanel$6(this, factory));
            for (int i = 0; style.getFont() != null && i < fonts.length; i++) {
                if (fonts[i].getBaseName().equals(style.getFont().getBaseName())) {
                    fontNames.setSelectedIndex(i);
                }
            }
            tools.add(fontNames);
            JComboBox fontSizeCombo = new JComboBox(SIZES);
            fontSizeCombo.setSelectedItem(style.getFontSize() == 0 ? "Auto" : Math.round(style.getFontSize()) + "pt");
            tools.add(fontSizeCombo);

            editorPane = new AnnotationTextFactory$EditorPanel$8(this, factory);
            if (richtext) {
                editorPane.setContentType("text/html");
            }
            editorPane.setText(annot.getContents());
            editorPane.addFocusListener(new AnnotationTextFactory$EditorPanel$4(this, factory, richtext, editorPane, annot));
            editorPane.addHierarchyListener(new AnnotationTextFactory$EditorPanel$9(this, factory, editorPane));
            fontNames.addActionListener(new AnnotationTextFactory$EditorPanel$5(this, factory, fontNames, annot, richtext, editorPane, preferences));
            fontSizeCombo.addActionListener(new AnnotationTextFactory$EditorPanel$7(this, factory, annot, fontSizeCombo, richtext, editorPane, preferences));

            tools.add(ColorChoicePanel.createButton("Text", (Color)style.getFillColor(), false, new AnnotationTextFactory$EditorPanel$1(this, factory, annot, richtext, editorPane, preferences)));
            PDFStyle background = annot.getBackgroundStyle();
            tools.add(ColorChoicePanel.createButton("Background", background == null ? null : (Color)background.getFillColor(), true, new AnnotationTextFactory$EditorPanel$2(this, factory, annot, preferences)));
            tools.add(ColorChoicePanel.createButton("Border", background == null ? null : (Color)background.getLineColor(), false, new AnnotationTextFactory$EditorPanel$3(this, factory, annot, preferences)));
            String[] aligns = { "Left", "Center", "Right" };
            for (int i = 0; i < aligns.length; i++) {
                JButton align = new JButton(aligns[i]);
                align.addActionListener(new AnnotationTextFactory$EditorPanel$11(this, factory, annot, i, richtext, editorPane, preferences));
                tools.add(align);
            }
            float[] callout = annot.getCallout();
            boolean hasCallout = callout != null && callout.length >= 4;
            tools.add(new AnnotationTextFactory$EditorPanel$10(this, preferences == null ? "OpenArrow" : preferences.get("feature.AnnotationTextFactory.addDefaultCalloutArrow", "OpenArrow"), hasCallout, factory, annot, preferences));
            if (hasCallout) {
                tools.add(new JButton(new AnnotationTextFactory$EditorPanel$12(this, factory, annot, preferences))).setName("Elbow");
                tools.add(new JButton(new AnnotationTextFactory$EditorPanel$13(this, factory, annot, preferences))).setName("NoElbow");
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
            StringBuffer out = new StringBuffer();
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(html)), new AnnotationTextFactory$EditorPanel$0(this, out));
            return out.toString();
        }
    }
}
