/*
 * getService returns, on every call, the same object that was passed to the constructor; T is
 * whatever service class creates it.
 */
package lukas.graham.aslam.com;

import android.os.Binder;

/**
 * Binder handed to local clients. It holds the bound service, so a client in the same process
 * calls the service directly.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
