/*
 * Tracks property-change listeners through weak references, so a listener that nothing else holds
 * can be garbage collected. Listeners sit in per-name lists in a map, and the null key holds
 * listeners for every property. Firing looks up the all-property list and the named list and
 * builds a delivery list, all-property listeners first, then named ones not already present,
 * pruning cleared references as it goes. Each listener is then called either at once on the
 * calling thread, or later from a batch posted once to the AWT event queue, depending on a flag
 * copied at construction. Locks are taken on the map and then on a list, never the other way
 * round.
 */
package org.galteza.util;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galteza.util.log.BFOLogger;

/** 
 * Implementation of {@link PropertyChangeSupport} that allows
 * {@link PropertyChangeListener}s to be garbage collected when no longer
 * referenced. If {@link #deliverAsAWTEvent} was true when this object was
 * created, events are batched and passed to the EventQueue of the Java AWT system.
 * Listeners registered for all properties are notified before those registered
 * for a specific property.
 * <p>
 * It also provides an additional method, {@link #isEmpty()}, to help determine if
 * it's safe to release this object to the garbage collector.
 */
public class WeakPropertyChangeSupport extends PropertyChangeSupport {

    /**
     * True when the class java.io.Closeable can be loaded; the fireIndexedPropertyChange overloads
     * use it to choose between the superclass's indexed event and a plain change event.
     */
    private static final boolean closeableSupported;
    static {
        boolean usersupported = false;
        try {
            Class.forName("java.io.Closeable");
            usersupported = true;
        } catch (Throwable e) {}
        closeableSupported = usersupported;
    }

    /**
     * Default that only the constructor reads; it is shared by all instances.
     */
    private static boolean awtEventDelivery = false;

    /**
     * Set whether events are delivered via the Java AWT EventQueue.
     *
     * @param deliver on false, events are fired directly when {@code firePropertyChange()} is called.
     * On true, events are collected into a batch which is posted to the Java EventQueue and
     * delivered when it is dispatched. New {@link WeakPropertyChangeSupport}s will
     * adopt the state when they are constructed, but existing ones won't be changed.
     */
    public static final void deliverAsAWTEvent(boolean b) {
        awtEventDelivery=b;
    }

    /**
     * Keyed by property name, with null for listeners of all properties; it is transient, so it is
     * not serialized.
     */
    final private transient Map<String,List<WeakReference<PropertyChangeListener>>> listeners = new HashMap();
    final private Object source;
    /**
     * Snapshot of awtEventDelivery taken when this object was built, so later calls to
     * deliverAsAWTEvent do not change how this instance delivers.
     */
    final private boolean deliverAsAWT;

    public WeakPropertyChangeSupport(Object sourceBean) {
        super(sourceBean);
        this.source = sourceBean;
        this.deliverAsAWT = awtEventDelivery;
    }

    /**
     * While this is null, nothing is logged, whatever the other logging fields hold.
     */
    private transient BFOLogger logger;
    private transient String debugCategory;
    private transient String sourceName;
    private transient boolean logEvents;

    /**
     * Set a {@link BFOLogger} and debug parameters, so that messages can be logged when
     * events are fired.
     * @param debugCategory a category to log events in
     * @param sourceName a label to use in logged events for the event source (defaults to the source's toString())
     * @param logEvents if true, also log each listener as it is about to receive an event
     */
    public void setLogger(BFOLogger logger, String debugCategory, String sourceName, boolean logEvents) {
        this.logger=logger;
        this.debugCategory = debugCategory;
        this.sourceName = sourceName;
        this.logEvents = logEvents;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // The null key stores the listener in the list for all properties.
        addPropertyChangeListener(null,listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener==null) return;
        // The map lock is held while the list is fetched or created, so two threads adding under
        // one new name share a single list.
        synchronized(listeners) {
            List<WeakReference<PropertyChangeListener>> list = listeners.get(propertyName);
            if (list==null) {
                list = new ArrayList();
                listeners.put(propertyName, list);
            }
            synchronized (list) {
                // Cleared references are dropped and the same listener is rejected by identity, so
                // adding it twice leaves one entry; i-- re-examines the element that shifted into
                // the removed slot.
                for (int i=0;i<list.size();i++) {
                    WeakReference<PropertyChangeListener> w = list.get(i);
                    if (w.get()==null) {
                        list.remove(i--);
                    } else if (listener==w.get()) {
                        return;
                    }
                }
                // Only a weak reference is kept, so the caller must hold the listener strongly or
                // it may disappear and be pruned on a later scan.
                list.add(new WeakReference(listener));
            }
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removePropertyChangeListener(null,listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listener==null) return;
        synchronized(listeners) {
            List<WeakReference<PropertyChangeListener>> list = listeners.get(propertyName);
            if (list!=null) {
                synchronized(list) {
                    // Every entry for this listener (by identity) and every cleared entry is
                    // removed. Once the list is empty its key leaves the map, which is what lets
                    // isEmpty become true.
                    for (int i=0;i<list.size();i++) {
                        WeakReference<PropertyChangeListener> w = list.get(i);
                        Object l = w.get();
                        if (l==null || l==listener) {
                            list.remove(i--);
                            if (list.isEmpty())
                                listeners.remove(propertyName);
                        }
                    }
                }
            }
        }
    }

    public boolean isEmpty() {
        // Counts keys, so a list holding only cleared references still makes this false until an
        // add, remove, fire or get on that key prunes it.
        return listeners.isEmpty();
    }

    public PropertyChangeListener[] getPropertyChangeListeners() {
        return getPropertyChangeListeners(null);
    }

    public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        List<WeakReference<PropertyChangeListener>> list;
        // The map lock is released before the list lock is taken. The result holds live listeners
        // for exactly this key, not the all-property list merged in.
        synchronized (listeners) { 
            list = listeners.get(propertyName);
        }
        if (list != null) {
            synchronized(list) {
                List<PropertyChangeListener> result = new ArrayList(list.size());
                for (int i=0;i<list.size();i++) {
                    Object l = list.get(i).get();
                    if (l!=null)
                        result.add((PropertyChangeListener)l);
                    else
                        list.remove(i--);
                }
                return result.toArray(new PropertyChangeListener[result.size()]);
            }
        }
        return new PropertyChangeListener[0];
    }

    /**
     * The list for this exact name is checked, and so is the list of listeners for all properties.
     * Cleared references still count.
     */
    public boolean hasListeners(String propertyName) {
        List<WeakReference<PropertyChangeListener>> list;
        synchronized (listeners) { 
            list = listeners.get(propertyName);
            List<WeakReference<PropertyChangeListener>> globallist = listeners.get(null);
            return (list != null && !list.isEmpty()) || (globallist != null && !globallist.isEmpty());
        }
    }

    public void fireIndexedPropertyChange(String propertyName, int index, int oldValue, int newValue) {
        // When the flag is true, the superclass builds an indexed event and passes it to
        // firePropertyChange(PropertyChangeEvent), which this class overrides, so delivery still
        // goes through the weak lists. Otherwise the index is dropped and a plain change is fired.
        if (closeableSupported) {
            super.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
        } else {
            firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    public void fireIndexedPropertyChange(String propertyName, int index, boolean oldValue, boolean newValue) {
        if (closeableSupported) {
            super.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
        } else {
            firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    public void fireIndexedPropertyChange(String propertyName, int index, Object oldValue, Object newValue) {
        if (closeableSupported) {
            super.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
        } else {
            firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // An event is created only when the values differ by equals: 5 to 5 or null to null fires
        // nothing, while null to "x" fires.
        if (oldValue==null ? newValue!=null : !oldValue.equals(newValue)) {
            firePropertyChange(new PropertyChangeEvent(source,propertyName,oldValue,newValue));
        }
    }

    public void firePropertyChange(PropertyChangeEvent event) {
        if (deliverAsAWT) fireAsAWTEvent(event);
        else fireDirect(event);
    }

    /**
     * The batch posted to the queue and not yet dispatched; it is read and written only under this
     * object's monitor.
     */
    private AWTEvent pendingEvent;

    /*
     * Adds the event to the pending batch, posting a new batch to the
     * AWT EventQueue if none is pending
     */
    private synchronized void fireAsAWTEvent(PropertyChangeEvent event) {
        // Firing is logged now, on the caller's thread, not when the batch is later dispatched.
        if (logger!=null)
            logFire(event);
        if (!EventQueue.isDispatchThread() && logger!=null && logger.isDebug("EDT")) {
            logger.debug("EDT", sourceName+": \""+event.getPropertyName()+"\" event received on "+Thread.currentThread().getName());
        }
        // Only the first event since the last dispatch posts a batch. Three fires before the queue
        // runs give one batch that delivers all three in order. Posting is wrapped in doPrivileged
        // because reaching the system event queue can need a permission under a security manager.
        if (pendingEvent==null) {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    pendingEvent = new EventBatch();
                    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(pendingEvent);
                    return null;
                }
            });
        }
        ((EventBatch)pendingEvent).add(event);
    }

    /*
     * Clears the saved pendingEvent variable
     */
    private synchronized void clearPendingEvent() {
        // Holds the same monitor as fireAsAWTEvent, so every add to the old batch finishes before
        // the clear returns.
        this.pendingEvent=null;
    }

    /**
     * An event with id 0 and the bean as source; being an ActiveEvent, the event queue runs it by
     * calling dispatch on the dispatch thread.
     */
    private class EventBatch extends AWTEvent implements ActiveEvent {
        EventBatch() {
            super(WeakPropertyChangeSupport.this.source,0);
        }
        private List<PropertyChangeEvent>events = new ArrayList<PropertyChangeEvent>();
        void add(PropertyChangeEvent event) {
            events.add(event);
        }
        public void dispatch() {
            // Cleared first, so events fired from now on, including by listeners below, go into a
            // fresh batch queued behind this one rather than into the list being read.
            clearPendingEvent();
            for (int j=0;j<events.size();j++) {
                PropertyChangeEvent event = events.get(j);
                List<WeakReference<PropertyChangeListener>> list;
                List<WeakReference<PropertyChangeListener>> globallist;
                // Lists are looked up at dispatch time, so registrations that change between
                // firing and dispatch take effect.
                synchronized(listeners) { 
                    list = listeners.get(event.getPropertyName());
                    globallist = listeners.get(null);
                }
                if (list!=null || globallist!=null) {
                    List<PropertyChangeListener> deliverto = new ArrayList();
                    if (globallist!=null) {
                        synchronized(globallist) {
                            for (int i=0;i<globallist.size();i++) {
                                Object l = globallist.get(i).get();
                                if (l!=null)
                                    deliverto.add((PropertyChangeListener)l);
                                else
                                    globallist.remove(i--);
                            }
                        }
                    }
                    if (list!=null) {
                        synchronized(list) {
                            for (int i=0;i<list.size();i++) {
                                Object l = list.get(i).get();
                                if (l!=null) {
                                    // contains uses equals, so a listener registered both for all
                                    // properties and for this name hears the event once, at its
                                    // all-property position.
                                    if (!deliverto.contains(l))
                                        deliverto.add((PropertyChangeListener)l);
                                } else
                                    list.remove(i--);
                            }
                        }
                    }
                    // Listeners run outside every lock, so they may add or remove listeners; a
                    // listener that throws stops the rest of the batch.
                    for (int i=0;i<deliverto.size();i++) {
                        PropertyChangeListener l = deliverto.get(i);
                        if (logger!=null && logEvents)
                            logHear(event, l);
                        l.propertyChange(event);
                    }
                }
            }
        }
    }


    /**
     * Delivers synchronously on the caller's thread, building the delivery list the same way a
     * batch does for each event.
     */
    private void fireDirect(PropertyChangeEvent event) {
        if (logger!=null)
            logFire(event);
        List<WeakReference<PropertyChangeListener>> list;
        List<WeakReference<PropertyChangeListener>> globallist;
        synchronized(listeners) { 
            list = listeners.get(event.getPropertyName());
            globallist = listeners.get(null);
        }
        // With no list for either key, nothing is delivered and nothing is pruned.
        if (list!=null || globallist!=null) {
            List<PropertyChangeListener> deliverto = new ArrayList();
            if (globallist!=null) {
                synchronized(globallist) {
                    for (int i=0;i<globallist.size();i++) {
                        Object l = globallist.get(i).get();
                        if (l!=null)
                            deliverto.add((PropertyChangeListener)l);
                        else
                            globallist.remove(i--);
                    }
                }
            }
            if (list!=null) {
                synchronized(list) {
                    for (int i=0;i<list.size();i++) {
                        Object l = list.get(i).get();
                        if (l!=null) {
                            if (!deliverto.contains(l))
                                deliverto.add((PropertyChangeListener)l);
                        } else
                            list.remove(i--);
                    }
                }
            }
            // Listeners are called in list order outside any lock; an exception from one reaches
            // the caller of firePropertyChange and skips the rest.
            for (int i=0;i<deliverto.size();i++) {
                PropertyChangeListener l = deliverto.get(i);
                if (logger!=null && logEvents)
                    logHear(event, l);
                l.propertyChange(event);
            }
        }
    }

    private static String floatArrayToString(float[] f) {
        // Values are separated by spaces: {1, 2.5} gives "[" then "1.0", then " " then "2.5", then
        // "]", so "[1.0 2.5]".
        if (f.length==0) return "[]";
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<f.length;i++) {
            sb.append(i==0 ? '[' : ' ');
            sb.append(f[i]);
        }
        sb.append(']');
        return sb.toString();
    }

    private void logFire(PropertyChangeEvent event) {
        // The first logged event caches the source's toString as the label, and logHear reuses it.
        if (sourceName==null)
            sourceName = source.toString();
        Object oldvalue = event.getOldValue();
        Object newvalue = event.getNewValue();
        // String values are quoted and float arrays expanded; anything else is joined through
        // string concatenation, so null prints as null.
        if (oldvalue instanceof float[])
            oldvalue = floatArrayToString((float[])oldvalue);
        else if (oldvalue instanceof String)
            oldvalue = "\""+oldvalue+"\"";
        if (newvalue instanceof float[])
            newvalue = floatArrayToString((float[])newvalue);
        else if (newvalue instanceof String)
            newvalue = "\""+newvalue+"\"";
        logger.debug(debugCategory, sourceName+": fire \""+event.getPropertyName()+"\" "+oldvalue+" -> "+newvalue+" on \""+Thread.currentThread().getName()+"\"");
    }

    private void logHear(PropertyChangeEvent event, PropertyChangeListener l) {
        logger.debug(debugCategory, sourceName+": about to hear \""+event.getPropertyName()+"\" in "+l+" on \""+Thread.currentThread().getName()+"\"");
    }
}
