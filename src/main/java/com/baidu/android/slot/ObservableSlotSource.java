/*
 * Base for slot sources whose values can change. It keeps the name and application context and
 * owns a SlotObservable that notifies observers. When the listening flag is set, adding or
 * deleting observers drives the subclass's startListening and stopListening, so listening runs
 * only while someone observes. Subclasses call notifyChanged when their data may have changed; it
 * re-reads getValues and notifies only if the list's hash differs from the last one seen.
 */
package com.baidu.android.slot;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class ObservableSlotSource implements SlotSource {

    private String name;
    private boolean listening;
    private Observable observable = new SlotObservable();
    /**
     * Hash of the last list notified; -1 also stands for a null list, so a first notifyChanged
     * that reads null sends nothing, while an empty list (hash 1) does notify.
     */
    private int lastHash = -1;

    protected Context context;

    public ObservableSlotSource(final Context context, final String name, final boolean listening) {
        super();
        // Keeps the application context, so a source does not hold on to an activity that was
        // passed in.
        this.context = context.getApplicationContext();
        this.name = name;
        this.listening = listening;
    }

    public String getName() {
        return name;
    }

    public Observable getObservable() {
        return observable;
    }

    protected void notifyChanged() {
        if (Log.isLoggable("ObservableSlotSource", Log.DEBUG)) {
            Log.d("ObservableSlotSource", "notifyChanged Observer size is " + observable.countObservers());
        }
        List<String> data = getValues();
        final int hash = data == null ? -1 : data.hashCode();
        if (lastHash != hash) {
            lastHash = hash;
            observable.notifyObservers(this);
        } else {
            if (Log.isLoggable("ObservableSlotSource", Log.DEBUG)) {
                Log.d("ObservableSlotSource", "data not changed");
            }
        }
    }

    public abstract void startListening();

    public abstract void stopListening();

    /**
     * Proxy for setChanged
     */
    final class SlotObservable extends Observable {

        private ObservableSlotSource owner;

        private SlotObservable() {
            super();
            owner = ObservableSlotSource.this;
        }

        /**
         * Every add leaves at least one observer, so with listening set this always calls
         * startListening; repeated adds call it again, so subclasses must tolerate repeated calls.
         */
        @Override
        public final void addObserver(Observer observer) {
            super.addObserver(observer);
            if (owner.listening) {
                if (owner.observable.countObservers() == 0) {
                    owner.stopListening();
                } else {
                    owner.startListening();
                }
            }
        }

        @Override
        public final synchronized void deleteObserver(Observer observer) {
            super.deleteObserver(observer);
            if (owner.listening) {
                if (owner.observable.countObservers() == 0) {
                    owner.stopListening();
                } else {
                    owner.startListening();
                }
            }
        }

        @Override
        public final synchronized void deleteObservers() {
            super.deleteObservers();
            if (owner.listening) {
                if (owner.observable.countObservers() == 0) {
                    owner.stopListening();
                } else {
                    owner.startListening();
                }
            }
        }

        /**
         * java.util.Observable ignores notifyObservers unless the changed flag is set, and
         * setChanged is protected, so this override sets it first to let notifyChanged reach the
         * observers.
         */
        @Override
        public final void notifyObservers(final Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    }
}
