package com.mivorio.dev842139.app1074727;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound local service to its clients. */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public ServiceBinder(T service)
    {
        this.service = new WeakReference<>(service);
    }
}
