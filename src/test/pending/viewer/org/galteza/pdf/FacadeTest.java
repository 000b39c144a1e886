package org.galteza.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The older org.galteza.pdf facade over the org.galteza.pdf2 bookmarks and actions.
 */
class FacadeTest {

    @Test
    void bookmarksWrapAndUnwrap() {
        org.galteza.pdf2.PDF pdf = new org.galteza.pdf2.PDF();
        pdf.getPages().add(new org.galteza.pdf2.PDFPage("A4"));
        PDFAction action = (PDFAction)PDFWrapper.wrap(org.galteza.pdf2.PDFAction.goTo(pdf.getPage(0)));
        PDFBookmark parent = new PDFBookmark("Parent", action);
        List children = parent.getBookmarks();
        children.add(new PDFBookmark("Child", null, true));
        assertEquals(1, children.size());
        assertEquals("Child", ((PDFBookmark)children.get(0)).getName());
        assertSame(children.get(0), parent.getBookmarks().get(0));
        assertSame(pdf.getPage(0), parent.getAction().getPage().getLibraryObject());
        assertNull(PDFWrapper.wrap(null));
    }
}
