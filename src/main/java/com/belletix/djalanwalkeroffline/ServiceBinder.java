/*
 * Hands in-process clients the service through a weak reference, so holding the binder alone does
 * not keep the service reachable.
 */
package com.belletix.djalanwalkeroffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by a service's onBind so that clients in this process reach the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
