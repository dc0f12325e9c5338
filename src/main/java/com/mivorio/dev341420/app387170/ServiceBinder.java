package com.mivorio.dev341420.app387170;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; binding is local only.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * Weak, so a client still holding the binder does not keep the service object from being
     * collected.
     */
    final WeakReference<S> reference;

    ServiceBinder(S service) {
        reference = new WeakReference<S>(service);
    }
}
