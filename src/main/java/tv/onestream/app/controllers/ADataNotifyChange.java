package tv.onestream.app.controllers;

import android.database.DataSetObserver;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of the controllers whose data the fragments show. A fragment registers its DataSetObserver
 * and is told through onChanged after each write.
 */
public abstract class ADataNotifyChange {
    private final Set<DataSetObserver> callbacks = new CopyOnWriteArraySet<>();

    public void addCallback(DataSetObserver observer) {
        callbacks.add(observer);
    }

    public void removeCallback(DataSetObserver observer) {
        callbacks.remove(observer);
    }

    protected void callCallbacks() {
        for (DataSetObserver observer : callbacks) {
            observer.onChanged();
        }
    }
}
