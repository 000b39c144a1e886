/*
 * Runnable registered over the whole data stream's range; when run it clears the whole-file fetch
 * slot by calling clearFetchState(-1).
 */
package org.galteza.pdf2;

class AllPagesFetchCallback implements Runnable {
    final LinearizationDictionary owner;
    AllPagesFetchCallback(LinearizationDictionary owner) {
        this.owner = owner;
    }
    public void run() {
        owner.clearFetchState(-1);
    }
    @Override
    public String toString() {
        return "PageFetchCallback:All";
    }
}
