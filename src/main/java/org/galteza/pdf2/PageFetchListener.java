package org.galteza.pdf2;

interface PageFetchListener {
    void run(int pageno); // The page index when that page has been fetched; -1 when the whole file has been fetched
}
