package org.galteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows progress of a task to be set, polled or combined from other
 * Progress objects.
 */
public class Progress 
{
    private List<Progress> dependencies;
    private float weight, dependentWeight;
    volatile float value;
    private volatile float max = 1;
    volatile boolean cancelled;
    private Thread poller;

    /**
     * Add an existing Progress to this one. This progress's new value will be
     * the old value plus a weighting proportional to the value of the dependent Progress
     * 
     * @param p the progress to append
     * @param weight a weight, between 0 and 1 (both exclusive) to apply to p
     * @throws IllegalArgumentException if the weight is out of range or p is already a dependency elsewhere
     */
    public void addDependency(Progress p, double weight) {
        if (dependencies == null) {
            dependencies = new ArrayList<Progress>();
        }
        // weight != weight rejects NaN. A positive p.weight means p is already a dependency of
        // some Progress.
        if (weight != weight || weight <= 0 || weight >= 1 || p.weight > 0) {
            throw new IllegalArgumentException();
        }
        p.weight = (float)weight;
        // The total may exceed 1; get() then gives this progress's own value no share.
        dependentWeight += weight;
        dependencies.add(p);
    }

    /**
     * Remove a dependency from this progress. The dependency's weight will default to 0 again,
     * allowing it to be used elsewhere.
     */
    public void removeDependency(Progress p) {
        if (dependencies == null) {
            return;
        } else if (!dependencies.remove(p)) {
            return;
        }
        dependentWeight -= p.weight;
        p.weight = 0;
    }

    /**
     * Set the current value. It is divided by the maximum and clamped to
     * the range 0..1; NaN is stored unchanged.
     */
    public void set(double v) {
        if (v == v) {
            // For example, with max 200, set(50) stores 0.25.
            v = Math.min(1, Math.max(0, v / max));
        }
        this.value = (float)v;
    }

    /**
     * Set a new maximum for this progress. Values subsequently passed to
     * {@link #set(double)} are divided by this maximum. Values below 1 are
     * treated as 1.
     */
    public void setMax(double v) {
        // Keeping max at least 1 stops set() from scaling values up.
        if (v < 1) v = 1;
        max = (float)v;
    }

    /**
     * Get the current value of the operation. The value returned is
     * the value set by the last call to {@link #set(double)} combined with the
     * weighted values of any dependencies (see {@link #addDependency(Progress, double)}).
     */
    public float get() {
        // The own value fills the share left over by dependencies. For example, one dependency of
        // weight 0.25 at 0.5 plus an own value of 1 gives 0.75 + 0.125 = 0.875.
        float v = value * Math.max(0, 1 - dependentWeight);
        if (dependencies != null) {
            for (int i = 0; i < dependencies.size(); i++) {
                Progress p = dependencies.get(i);
                v += p.get() * p.weight;
            }
        }
        return v;
    }

    /**
     * Get the last value set by a call to {@link #set(double)}, scaled back
     * by the maximum, without the values of the dependencies added by
     * {@link #addDependency(Progress,double)}.
     */
    public float getLast() {
        // Uses the current max, so changing max after set() changes this result.
        return value * max;
    }

    /**
     * Poll a float value for updates.
     * <p>
     * A new daemon thread is started which, every 0.1 seconds, sets the value
     * of this progress to <code>values[0]</code>, clamped to the range 0..1.
     * Only one array can be polled at one time.
     * @param values an array containing the new value. The length must be exactly 1.
     * @throws IllegalStateException if an array is already being polled
     * @throws IllegalArgumentException if values is not length 1
     */
    public void poll(float[] values) {
        if (values.length != 1) {
            throw new IllegalArgumentException();
        }
        startPoller(values, null);
    }

    /**
     * Poll a values array for updates.
     * <p>
     * A new daemon thread is started which, every 0.1 seconds, sets the value
     * of this progress to <code>values[0] / values[1]</code>, clamped to the range 0..1,
     * or NaN if <code>values[1]</code> is 0. Only one array can be polled at one time.
     * @param values an array containing the current count and the total.
     * The length must be exactly 2.
     * @throws IllegalStateException if an array is already being polled
     * @throws IllegalArgumentException if values is not length 2
     */
    public void poll(int[] values) {
        if (values.length != 2) {
            throw new IllegalArgumentException();
        }
        startPoller(null, values);
    }

    private void startPoller(float[] values, int[] counts) {
        if (poller != null) {
            throw new IllegalStateException();
        }
        poller = new PollThread(this, values, counts);
        poller.setDaemon(true);
        poller.start();
    }

    /**
     * Reset this progress to 0 and the maximum to 1. Any polling thread is
     * told to stop and interrupted, and all dependencies are reset and removed.
     */
    public void reset() {
        if (poller != null) {
            // cancelled ends the poll loop and the interrupt cuts its sleep short.
            cancelled = true;
            synchronized(poller) {
                poller.interrupt();
            }
            try {
                // Wait for the old thread to end before another poll may start.
                poller.join();
                poller = null;
                cancelled = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        value = dependentWeight = 0;
        max = 1;
        if (dependencies != null) {
            for (int i = 0; i < dependencies.size(); i++) {
                Progress p = dependencies.get(i);
                // Reset recursively, and weight 0 lets the dependency be added elsewhere.
                p.reset();
                p.weight = 0;
            }
            dependencies = null;
        }
    }

    /**
     * Reset the operation and set to 100%. 
     */
    public void complete() {
        reset();
        // Set after reset(), so get() returns exactly 1 with no dependencies left.
        value = 1;
    }
}
