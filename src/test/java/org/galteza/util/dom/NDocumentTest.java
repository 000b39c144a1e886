package org.galteza.util.dom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class NDocumentTest {

    // Parse, walk the children (elements and text), change them and write the document back out
    @Test
    void parseWalkAndSerialise() throws Exception {
        NDocument doc = new NDocument(new ByteArrayInputStream("<a x='1'><b>hi</b>t<b/></a>".getBytes("UTF-8")));
        NElement root = doc.getRoot();
        assertEquals("a", root.getName());
        assertEquals("1", root.getAttribute("x"));
        assertEquals(3, root.getChildren().size());
        assertEquals(2, root.getElements("b").size());
        assertTrue(root.getChildren().get(1) instanceof NText);
        assertEquals("t", root.getText(1).toString());
        assertEquals("hi", root.getElement(0).getTextDescendents());

        root.getChildren().add(doc.createElement("c"));
        root.getChildren().add(doc.createText("z"));
        root.getChildren().remove(0);
        StringWriter w = new StringWriter();
        doc.transform(new StreamResult(w));
        assertTrue(w.toString().endsWith("<a x=\"1\">t<b/><c/>z</a>"), w.toString());
    }

    @Test
    void badXmlIsRefused() {
        assertThrows(SAXException.class, () -> new NDocument(new ByteArrayInputStream("<a><b></a>".getBytes("UTF-8"))));
    }
}
