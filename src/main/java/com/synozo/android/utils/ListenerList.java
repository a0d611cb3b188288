package com.synozo.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * ListenerList is used to store a list of Listeners so these Listener's methods can be fired by Listener fireEvents.
 * 
 * 
 * 
 * @param <L>
 *             the generic type of the Listener class
 */
class ListenerList<L> {

    /**
     * An interface class for event that can be fired.
     * 
     * @param <L>
     *                the generic type of the supported Event class
     */

    public interface FireHandler<L> {

        /**
         * Fires the event.
         * 
         * @param listener
         *                     the listener that supports the fire event
         */
        public void fireEvent(L listener);
    }

    private List<L> listenerList = new ArrayList<L>();

    /**
     * Adds a listener so that if a event fires, this listener will be notified.
     * 
     * @param listener
     *                     the listener that will be added
     */
    public void add(final L listener) {
        // Duplicates are allowed; a listener added twice is notified twice and needs two removes.
        this.listenerList.add(listener);
    }

    /**
     * Fires the given event.
     * 
     * Multiple listeners will be notified about the event. Listeners can be added by calling add.
     * 
     * @param handler
     *                    the fire handler that is called for each added listener
     */
    public void fireEvent(final FireHandler<L> handler) {
        // Iterates over a copy so a listener can add or remove listeners, itself included, during
        // notification without a ConcurrentModificationException; such changes apply from the next
        // fire.
        for (final L listener : new ArrayList<L>(this.listenerList)) {
            handler.fireEvent(listener);
        }
    }

    /**
     * Removes a listener from the listener list.
     * 
     * @param listener
     *                     listener that should be removed from the listener list
     */
    public void remove(final L listener) {
        this.listenerList.remove(listener);
    }

    public List<L> getListenerList() {
        // Returns the live list, not a copy; changes to it affect later fires.
        return this.listenerList;
    }

}
