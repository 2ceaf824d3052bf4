package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; weakly, so a held binder does not keep it alive. */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected; check it before each use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
