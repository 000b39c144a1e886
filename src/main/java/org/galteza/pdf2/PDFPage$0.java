package org.galteza.pdf2;

import java.io.InputStream;

        // Stream that returns a single newline, then end of stream
        class PDFPage$0 extends InputStream {
            boolean newlinesent;
            final PDFPage page;
            PDFPage$0(PDFPage page) { super(); this.page = page; }
            /**
             * The first read returns a newline; every later read returns -1.
             */
            public int read() { int r = newlinesent ? -1 : '\n'; newlinesent = true; return r; }
        }
