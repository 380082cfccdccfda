package com.ixlerel.dev13548.app105546;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<S> extends Binder {

    /**
     * get() returns null once the service has been garbage collected.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
