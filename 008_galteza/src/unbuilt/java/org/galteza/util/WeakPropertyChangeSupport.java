package org.galteza.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * An alternative to {@link java.beans.PropertyChangeSupport} which stores listeners
 * as {@link WeakReference}s, so as not to prevent them being garbage-collected
 */
public class WeakPropertyChangeSupport {

    /**
     * This list holds WeakReferences to listeners. All access to it is synchronized on the list
     * itself.
     */
    private final List listeners;
    private final Object source;
    
    /**
     * Create a WeakPropertyChangeSupport for a source object. Typically this would be used
     * during construction like
     * <pre>
     * WeakPropertyChangeSupport pcs;
     * public Foo() {
     *     pcs = new WeakPropertyChangeSupport(this);
     * }
     * </pre>
     */
    public WeakPropertyChangeSupport(Object source) {
        this.listeners = new ArrayList();
        this.source = source;
    }
    
    /**
     * Add a PropertyChangeListener, unless the PropertyChangeListener instance has already 
     * been added
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // Listeners are matched by identity (==), not equals.
        WeakReference ref = new WeakReference(l);
        synchronized(listeners) {
            for (int i=0;i<listeners.size();i++) {
                Reference r = (Reference) listeners.get(i);
                if (r.get() == null) {
                    // The i-- makes sure the entry that shifts into slot i is checked too. Cleared
                    // references are removed as the list is scanned.
                    listeners.remove(i--);
                }
                else if (ref.get() == r.get()) { // already listening
                    return;
                }
            }
            listeners.add(ref);
        }
    }
    
    /** 
     * Remove a PropertyChangeListener
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        synchronized(listeners) {
            for (int i=0;i<listeners.size();i++) {
                Reference ref = (Reference) listeners.get(i);
                Object obj = ref.get();
                // This removes every entry holding l, as well as any cleared ones.
                if (obj == null || obj == l) {
                    listeners.remove(i--);
                }
            }
        }
    }
    
    /**
     * Fire a property change event
     */
    public void firePropertyChange(String property, Object oldValue, Object newValue) {
        // PropertyChangeEvent rejects a null source with IllegalArgumentException, so a null
        // source only fails here.
        firePropertyChange(new PropertyChangeEvent(source, property, oldValue, newValue));
    }
    
    /**
     * Fire a property change event
     */
    public void firePropertyChange(PropertyChangeEvent event) {
        synchronized(listeners) {
            Object[] refs = listeners.toArray();
            for (int i=0;i<refs.length;i++) {
                Reference ref = (Reference) refs[i];
                PropertyChangeListener obj = (PropertyChangeListener) ref.get();
                if (obj != null) {
                    // Listeners are called while the lock is held, so an add or remove from
                    // another thread waits until every listener has been notified. Cleared entries
                    // are skipped here but not removed.
                    obj.propertyChange(event);
                }
            }
        }
    }
}
