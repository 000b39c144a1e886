/*
 * Runnable registered for one page's byte range; when run it clears that page's fetch slot and
 * notifies the listener through clearFetchState(pageIndex).
 */
package org.galteza.pdf2;

class PageFetchCallback implements Runnable {
    final int pageIndex;
    final LinearizationDictionary owner;
    PageFetchCallback(LinearizationDictionary owner, int pageIndex) {
        this.owner = owner;
        this.pageIndex = pageIndex;
    }
    public void run() {
        owner.clearFetchState(pageIndex);
    }
    @Override
    public String toString() {
        return "PageFetchCallback:"+pageIndex;
    }
}
