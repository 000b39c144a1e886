package org.galteza.pdf2;

import java.io.InputStream;

        // Stream that returns a single newline, then end of stream
        class NewlineInputStream extends InputStream {
            boolean newlinesent;
            final PDFPage page;
            NewlineInputStream(PDFPage page) { super(); this.page = page; }
            /**
             * The first read returns a newline; every later read returns -1.
             */
            public int read() { int r = newlinesent ? -1 : '\n'; newlinesent = true; return r; }
        }
