package com.zenlerex.loveislove;

import android.os.Binder;

/**
 * Handed to bound clients, which get the service itself from it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The service object itself is handed out, so clients must run in the same process.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
