/*
 * Binder carrying one service object; getService hands it to a client that binds, so the client
 * calls the service directly.
 */
package com.mp3.lagu.lawas.malaysia;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
final class ServiceBinder<T> extends Binder
{
    private final T service;

    ServiceBinder(final T theservice)
    {
        service = theservice;
    }

    T getService()
    {
        return service;
    }
}
