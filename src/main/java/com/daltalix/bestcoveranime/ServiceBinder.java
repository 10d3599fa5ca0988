/*
 * Wraps a local service in a Binder that clients receive when they bind; service.get() returns
 * null once the service has been collected, so clients must check it.
 */
package com.daltalix.bestcoveranime;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service's onBind. Clients reach the service itself through
 * {@link #service}; the reference is weak, so a bound client does not keep a destroyed service
 * alive.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * The service that returned this binder.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<T>(service);
    }
}
