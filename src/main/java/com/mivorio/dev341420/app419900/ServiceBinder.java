/*
 * A generic Binder whose only content is serviceReference. A client calls get() on it and has to
 * handle null once the service has been garbage-collected.
 */
package com.mivorio.dev341420.app419900;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * The local binder the app's services return from onBind: it hands a bound client the service
 * itself. The reference is weak so a client that keeps the binder does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
