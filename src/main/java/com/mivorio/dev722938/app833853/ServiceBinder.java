/*
 * Wraps the service in a WeakReference; clients call serviceRef.get() and must handle null once
 * the service is collected.
 */
package com.mivorio.dev722938.app833853;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients: it holds the service
 * weakly, so that a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
