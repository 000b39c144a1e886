package org.galteza.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galteza.util.log.BFOLogger;

/**
 * A variant of {@link java.beans.PropertyChangeSupport} that doesn't stop
 * listeners from being garbage collected. Useful for connecting beans together
 * where the parent bean might outlive the child beans.
 */
public class WeakPropertyChangeSupport extends PropertyChangeSupport {

    /**
     * Set once by the static block below. It is true if java.io.Closeable can be loaded, and it
     * picks between the superclass's indexed fire methods and a plain-event fallback.
     */
    private final static boolean closeableAvailable;
    private transient String logCategory;
    private transient String sourceName;
    private transient boolean logListeners;
    private transient BFOLogger logger;

    /*
     * List of listeners, mapping the event name to a set of
     * listeners (lists as well, of course). There's a special
     * entry for the 'global' listeners, with the key of null.
     * 
     * Listener lists are of type List<WeakReference<PropertyChangeListener>>
     */
    private final Map listenerMap = new HashMap(4);
    /**
     * Kept here as well as in the superclass because this class builds its own events with it and
     * uses it as the default log name.
     */
    private final Object owner;

    static {
        // Any Throwable from the probe, linkage errors included, leaves the flag false.
        boolean a = false;
        try {
            Class.forName("java.io.Closeable");
            a=true;
        }
        catch (Throwable e) {
        }
        closeableAvailable = a;
    }

    /**
     * Create a new WeakPropertyChangeSupport.
     *
     * @param source The bean that this object will be associated with - this is reported
     * to listeners as the <i>source</i> of any PropertyChangeEvent this object fires
     */
    public WeakPropertyChangeSupport(Object source) {
        super(source);
        this.owner = source;
    }

    /**
     * Set the logger. Events are only logged if a logger has been set.
     *
     * @param logger The logger to send logs to
     * @param logCategory The category to log events with
     * @param sourceName An identifier to store with any logging events in the log, identifying
     * the source of the event. If <code>null</code>, will be the string representation of the
     * owner object
     * @param logListeners If true, when an event is fired to a listener then
     * also log the listener to the logger
     */
    public void setLogger(BFOLogger logger, String logCategory, String sourceName, boolean logListeners) {
        this.logger = logger;
        this.logCategory = logCategory;
        this.sourceName = sourceName;
        this.logListeners = logListeners;
    }

    /**
     * Add a <code>PropertyChangeListener</code> listener to the hierachy.  The
     * listener will be invoked every time a bound property changed.
     * Listeners are held using a <code>WeakReference</code> - this prevents listeners registering
     * themselves thereby creating a garbage-collection loop.
     *
     * @param listener the property change listener to be added
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener){
        addPropertyChangeListener(null, listener);
    }

    /**
     * @param property the property to listen on
     * @param listener the property change listener to be added
     * @see #addPropertyChangeListener(PropertyChangeListener)
     */
     @Override
     public void addPropertyChangeListener(String property, PropertyChangeListener listener){
        if (listener == null)
            return;
        // Locks are always taken map first, then list. No code path takes listenerMap while
        // holding a list lock, so the two cannot deadlock.
        synchronized(listenerMap) {
            List list = (List)listenerMap.get(property);
            if (list == null)
                listenerMap.put(property, list = new ArrayList());
            synchronized(list) {
                for (int i=0;i<list.size();i++) {
                    Reference l = (Reference)list.get(i);
                    // Cleared references are pruned during the scan. The i-- revisits the index
                    // that the following entry has shifted into.
                    if (l.get() == null) {
                        list.remove(i--);
                    }
                    else if (listener == l.get()) {
                        return;
                    }
                }
                // Only a weak reference is held. A listener with no other strong reference can be
                // collected at any time and then silently stops receiving events.
                list.add(new WeakReference(listener));
            }
        }
    }

    /**
     * Remove a <code>PropertyChangeListener</code> listener.
     *
     * @param listener the property change listener to be removed
     */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener){
        removePropertyChangeListener(null, listener);
    }

    /**
     * @param property the property to listen on
     * @param listener the property change listener to be removed
     * @see #removePropertyChangeListener(PropertyChangeListener)
     */
     @Override
     public void removePropertyChangeListener(String property, PropertyChangeListener listener){
        if (listener == null)
            return;
        synchronized(listenerMap) {
            List list = (List)listenerMap.get(property);
            if (list != null) {
                synchronized(list) {
                    for (int i=0;i<list.size();i++) {
                        Object l = ((Reference)list.get(i)).get();
                        // Removes every entry that is either cleared or this listener. A list left
                        // empty is dropped from the map so hasListeners reports false.
                        if (l != null && l != listener)
                            continue;
                        list.remove(i--);
                        if (list.isEmpty())
                            listenerMap.remove(property);
                    }
                }
            }
        }
    }

    /**
     * Get all the global property listeners, except any whose reference
     * has been lost. Listeners registered for a specific property are
     * not included in this list.
     *
     * @return an array of all the listeners
     */
    @Override
    public PropertyChangeListener[] getPropertyChangeListeners(){
        return getPropertyChangeListeners(null);
    }

    /**
     * get all the listeners for a specific property name, except any whose
     * reference has been lost.
     *
     * @param property The property to get listeners for
     * @return an array of all the listeners listening on <code>property</code>
     */
     @Override
     public PropertyChangeListener[] getPropertyChangeListeners(String property){
        List list;
        // Only the lookup is done under the map lock. The list is then pruned and copied under its
        // own lock.
        synchronized(listenerMap) {
            list = (List)listenerMap.get(property);
        }
        if (list != null) {
            synchronized(list) {
                List l = new ArrayList(list.size());
                for (int i=0;i<list.size();i++) {
                    PropertyChangeListener pcl = (PropertyChangeListener)((Reference)list.get(i)).get();
                    if (pcl != null) {
                        l.add(pcl);
                    }
                    else {
                        list.remove(i--);
                    }
                }
                // Returns a snapshot, so later adds or removes do not change the array.
                return (PropertyChangeListener[])l.toArray(new PropertyChangeListener[0]);
            }
        }
        else {
            return new PropertyChangeListener[0];
        }
    }

    /**
     * The list for this exact key and the global list are checked, and a list holding nothing but
     * cleared references still counts as having listeners.
     */
    @Override
    public boolean hasListeners(String property) {
        synchronized(listenerMap) {
            List list = (List)listenerMap.get(property);
            List all = (List)listenerMap.get(null);
            return (list != null && !list.isEmpty()) || (all != null && !all.isEmpty());
        }
    }

    @Override
    public void fireIndexedPropertyChange(String propertyName, int index, int oldValue, int newValue) {
        // Without the indexed support the event goes out as a plain change and the index is
        // dropped. Either way it reaches the weak listeners through
        // firePropertyChange(PropertyChangeEvent).
        if (closeableAvailable)
            super.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
        else
            firePropertyChange(propertyName, oldValue, newValue);
    }

    @Override
    public void fireIndexedPropertyChange(String propertyName, int index, boolean oldValue, boolean newValue) {
        if (closeableAvailable)
            super.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
        else
            firePropertyChange(propertyName, oldValue, newValue);
    }

    @Override
    public void fireIndexedPropertyChange(String propertyName, int index, Object oldValue, Object newValue) {
        if (closeableAvailable)
            super.fireIndexedPropertyChange(propertyName, index, oldValue, newValue);
        else
            firePropertyChange(propertyName, oldValue, newValue);
    }

    @Override
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // Fires only when the values differ by equals. Two nulls, or equal values, fire nothing.
        if (oldValue == null ? newValue != null : !oldValue.equals(newValue))
            firePropertyChange(new PropertyChangeEvent(owner, propertyName, oldValue, newValue));
    }

    @Override
    public void firePropertyChange(PropertyChangeEvent evt){
        if (logger != null)
            logFire(evt);
        /* Get both the local listeneres and the global listeners
         * and inform them quick! Note that we don't want to pass
         * events twice to listeners which are both global _and_
         * local listeners to this object.
         */
        List list,all;
        // The map lock is held just to fetch both lists. It is released before iterating and
        // before any listener runs, so listeners may add or remove listeners.
        synchronized(listenerMap) {
            list = (List)listenerMap.get(evt.getPropertyName());
            all = (List)listenerMap.get(null);
        }
        if (list != null || all != null) {
            // Global listeners go in first, then property listeners not already present. contains
            // uses equals, so a listener registered in both places hears the event once.
            List sent = new ArrayList();
            if (all != null) { // Remove dead references from the registered object list
                synchronized(all) {
                    for (int i=0;i<all.size();i++) {
                        PropertyChangeListener l = (PropertyChangeListener)((Reference)all.get(i)).get();
                        if (l != null) {
                            sent.add(l);
                        }
                        else {
                            all.remove(i--);
                        }
                    }
                }
            }
            if (list != null) { // Remove dead references from the registered object list
                synchronized(list) {
                    for (int i=0;i<list.size();i++) {
                        PropertyChangeListener l = (PropertyChangeListener)((Reference)list.get(i)).get();
                        if (l != null) {
                            if (!sent.contains(l)) {
                                sent.add(l);
                            }
                        }
                        else {
                            list.remove(i--);
                        }
                    }
                }
            }
            // Delivery runs from the snapshot with no lock held. A listener removed during
            // delivery still gets this event, and an exception from one listener stops delivery to
            // the rest and propagates to the caller.
            for (int i=0;i<sent.size();i++) {
                PropertyChangeListener l = (PropertyChangeListener)sent.get(i);
                l.propertyChange(evt);
                if (logger != null && logListeners)
                    logHeard(evt, l);
            }
        }
    }

    private void logFire(PropertyChangeEvent evt) {
        // Cached on the first fire, so later changes to the owner's toString are not reflected in
        // the log.
        if (sourceName == null)
            sourceName = owner.toString();
        logger.debug(logCategory, sourceName + ": fire \"" + evt.getPropertyName() + "\" " + evt.getOldValue() + " -> " + evt.getNewValue());
    }

    private void logHeard(PropertyChangeEvent evt, PropertyChangeListener pcl) {
        // Relies on sourceName having been set by logFire, which always runs first whenever logger
        // is non-null.
        logger.debug(logCategory, sourceName + ": heard \"" + evt.getPropertyName() + "\" in " + pcl);
    }
}
