/*
 * Copies a polled value into its owning Progress every 100 ms until owner.cancelled is set, then
 * clears that flag.
 */
package org.galteza.util;

class PollThread extends Thread
{
    final float[] values;
    final int[] counts;
    final Progress owner;

    PollThread(Progress owner, float[] values, int[] counts) {
        this.owner = owner;
        this.values = values;
        this.counts = counts;
    }

    public void run() {
        while (!owner.cancelled) {
            try {
                Thread.sleep(100);
                if (values != null) {
                    // values[0] != values[0] holds only for NaN, which is stored unchanged;
                    // otherwise 1.4 clamps to 1.
                    owner.value = values[0] != values[0] ? values[0] : Math.max(0, Math.min(1, values[0]));
                } else {
                    // A count of 3 with a total of 4 gives 0.75; a total of 0 gives NaN.
                    owner.value = counts[1] == 0 ? Float.NaN : Math.max(0, Math.min(1, (float)counts[0] / counts[1]));
                }                    
            } catch (InterruptedException e) { }
        }
        owner.cancelled = false;
    }
}
