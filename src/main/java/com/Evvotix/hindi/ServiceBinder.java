package com.Evvotix.hindi;

import android.os.Binder;

/**
 * The binder a bound service returns, handing its clients the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    /**
     * Holds the given instance as is; getService returns that same object to every caller.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
