/*
 * Implements the LibraryIndexWorker assisted factory by forwarding the runtime Context and
 * WorkerParameters to LibraryIndexWorker_Factory, which supplies the injected dependencies. The
 * two static methods each wrap one new instance in an InstanceFactory and differ only in which
 * Provider type they return.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class LibraryIndexWorker_AssistedFactory_Impl implements LibraryIndexWorker_AssistedFactory {
  private final LibraryIndexWorker_Factory delegateFactory;

  LibraryIndexWorker_AssistedFactory_Impl(LibraryIndexWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public LibraryIndexWorker create(Context context, WorkerParameters parameters) {
    // Each call yields a new worker, and the delegate fetches the other dependencies from its
    // providers at that moment.
    return delegateFactory.get(context, parameters);
  }

  public static Provider<LibraryIndexWorker_AssistedFactory> create(
      LibraryIndexWorker_Factory delegateFactory) {
    return InstanceFactory.create(new LibraryIndexWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<LibraryIndexWorker_AssistedFactory> createFactoryProvider(
      LibraryIndexWorker_Factory delegateFactory) {
    return InstanceFactory.create(new LibraryIndexWorker_AssistedFactory_Impl(delegateFactory));
  }
}
