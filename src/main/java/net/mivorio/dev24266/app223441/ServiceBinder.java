package net.mivorio.dev24266.app223441;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The local binder of the app's services: it hands the bound service to its clients. */
public class ServiceBinder<T> extends Binder {

  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<>(service);
  }
}
