/*
 * Gives local clients the bound service instance through a weak reference, so get() returns null
 * once the service has been collected.
 */
package net.mivorio.dev459376.app646883;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands the bound service to its clients.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
