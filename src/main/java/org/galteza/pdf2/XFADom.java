package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.galteza.pdf2.xfa.DataBinder;
import org.galteza.pdf2.xfa.XfaDocumentParser;
import org.galteza.pdf2.xfa.XfaNode;
import org.xml.sax.InputSource;

/**
 * The XFA form of a {@link Form}, read with the xfa package: the template and its
 * "datasets" packet, with the template fields bound to their data. Field values set
 * on the AcroForm are copied into the bound data, and the datasets packet is written
 * back by {@link Form} when the document is saved.
 * (The older name of this class is XFAForm.)
 */
final class XFADom {

    private final Form form;
    private XfaNode root;
    private Map<XfaNode,XfaNode> binding;

    XFADom(Form form) throws Exception {
        this.form = form;
        parse(readAll(form.getXFAElement(null)));
    }

    private void parse(byte[] xml) throws Exception {
        XfaDocumentParser parser = new XfaDocumentParser();
        parser.parse(xml, SAXParserFactory.newInstance());
        root = parser.root;
        binding = DataBinder.buildBindingMap(root);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n=in.read(buf))>=0; )
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * Set the value of the data node bound to the template field with this
     * (AcroForm) name. Names are compared without "#" marks and "[0]" indices.
     */
    void setFieldValue(String name, String value) {
        Map.Entry e = findField(name);
        if (e != null && e.getValue() != null)
            ((XfaNode)e.getValue()).setText(value == null ? "" : value);
    }

    /**
     * Return the value of the data node bound to the field with this name, or null.
     */
    String getFieldValue(String name) {
        Map.Entry e = findField(name);
        return e == null || e.getValue() == null ? null : ((XfaNode)e.getValue()).getText();
    }

    /**
     * Return the template node of the field with this name if that field is a
     * barcode (its value is then held here, see {@link FormText#TYPE_BARCODE}), or null.
     */
    XfaNode getFieldEntry(String name) {
        Map.Entry e = findField(name);
        if (e != null) {
            XfaNode field = (XfaNode)e.getKey();
            for (XfaNode ui=field.getFirstChild(); ui!=null; ui=ui.getNextSibling()) {
                if ("ui".equals(ui.getName())) {
                    for (XfaNode n=ui.getFirstChild(); n!=null; n=n.getNextSibling()) {
                        if ("barcode".equals(n.getName()))
                            return field;
                    }
                }
            }
        }
        return null;
    }

    // The binding of the template field with this (AcroForm) name, or null
    private Map.Entry findField(String name) {
        String want = normalize(name);
        for (Iterator i=binding.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            String path = normalize(((XfaNode)e.getKey()).getPath(null));
            if (path.equals(want) || path.endsWith("."+want))
                return e;
        }
        return null;
    }

    private static String normalize(String path) {
        return path.replace("#", "").replace("[0]", "");
    }

    /**
     * Replace the "datasets" packet with the XML read from <code>source</code>.
     */
    void load(InputSource source) throws Exception {
        StringBuilder sb = new StringBuilder();
        Reader r = source.getCharacterStream();
        if (r != null) {
            for (int c; (c=r.read())>=0; )
                sb.append((char)c);
        } else {
            sb.append(new String(readAll(source.getByteStream()), "UTF-8"));
        }
        String data = sb.toString();
        if (data.startsWith("<?xml"))
            data = data.substring(data.indexOf("?>")+2).trim();
        // The whole XFA is read again with the new datasets in place of the old one
        PDFArray xfa = form.getArray("XFA");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i=0; i<xfa.size(); i+=2) {
            if (xfa.getString(i).decode(TextEncoding.PDF_2).equals("datasets"))
                out.write(data.getBytes("UTF-8"));
            else
                out.write(readAll(xfa.getStream(i+1).getDecodedStream()));
        }
        parse(out.toByteArray());
    }

    /**
     * Return the "datasets" packet, as it now stands, as a stream.
     */
    PDFStream toStream() {
        XfaNode datasets = null;
        for (XfaNode n=root.getFirstChild(); n!=null && datasets==null; n=n.getNextSibling()) {
            if ("datasets".equals(n.getName()))
                datasets = n;
        }
        PDFStream stream = new PDFStream();
        try {
            PDFStreamWriter cw = new PDFStreamWriter(stream);
            Writer w = new OutputStreamWriter(cw.getOutputStream(), "UTF-8");
            if (datasets != null)
                datasets.writeXml(w);
            w.close();
            cw.finish();
        } catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
        return stream;
    }
}
