package com.zendetec.lagu.despacito.versi.jawa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound screen the service object of this process.
 */
public class LocalBinder<T> extends Binder {

  public final WeakReference<T> serviceRef;

  public LocalBinder(T service) {
    this.serviceRef = new WeakReference<T>(service);
  }
}
