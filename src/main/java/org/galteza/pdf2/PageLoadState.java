/*
 * Adapts a BackedInputStream.FetchState to LoadState by forwarding each of the three getters
 * directly; LinearizationDictionary.getLoadState creates one only while a range's fetch slot is
 * still set.
 */
package org.galteza.pdf2;

import org.galteza.util.BackedInputStream;

class PageLoadState implements LoadState {
    final BackedInputStream.FetchState state;
    final LinearizationDictionary owner;
    PageLoadState(LinearizationDictionary owner, BackedInputStream.FetchState state) {
        this.owner = owner;
        this.state = state;
    }
    public long getBytes() {
        return state.getBytes();
    }
    public long getBytesRemaining() {
        return state.getBytesRemaining();
    }
    public int getTimeRemaining() {
        return state.getTimeRemaining();
    }
}
