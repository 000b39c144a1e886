/*
 * Daemon loop that takes each enqueued Langolier.CleanupRef and runs its action only if it is
 * still in Langolier.list, so actions dropped by remove() are skipped.
 */
package org.galteza.util;

final class CleanupThread extends Thread
{
    CleanupThread(String name) {
        super(name);
    }

    public void run() {
        while (true) {
            Langolier.CleanupRef r = null;
            try {
                r = (Langolier.CleanupRef)Langolier.rq.remove();
            } catch (Exception e) {
                continue;
            }
            boolean exists = false;
            // Removing under the Langolier class lock means each reference's action runs at most
            // once.
            synchronized(Langolier.class) {
                if (Langolier.list.remove(r)) exists = true;
            }
            if (exists) {
                try {
                    r.cleanup();
                } catch (Throwable e) {
                    // Failures in a cleanup action are ignored
                }
            }
            r.clear(); // Allow r to be garbage-collected
        }
    }
}
