/*
 * Holds the service only weakly, so the binder does not keep it alive. Clients must check
 * serviceReference.get() for null.
 */
package com.mivorio.dev137436.app381591;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service object itself. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
