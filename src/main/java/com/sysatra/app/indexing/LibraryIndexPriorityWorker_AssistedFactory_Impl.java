/*
 * Implements the worker's assisted factory by forwarding each create(context, parameters) call to
 * LibraryIndexPriorityWorker_Factory, which adds the injected dependencies.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class LibraryIndexPriorityWorker_AssistedFactory_Impl implements LibraryIndexPriorityWorker_AssistedFactory {
  private final LibraryIndexPriorityWorker_Factory delegateFactory;

  LibraryIndexPriorityWorker_AssistedFactory_Impl(
      LibraryIndexPriorityWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public LibraryIndexPriorityWorker create(Context context, WorkerParameters parameters) {
    // Each call yields a new worker; the context and parameters pass through unchanged.
    return delegateFactory.get(context, parameters);
  }

  /**
   * Both static methods wrap one Impl in InstanceFactory, so every get() on the returned provider
   * gives that same Impl. The two methods differ only in which Provider type they return.
   */
  public static Provider<LibraryIndexPriorityWorker_AssistedFactory> create(
      LibraryIndexPriorityWorker_Factory delegateFactory) {
    return InstanceFactory.create(new LibraryIndexPriorityWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<LibraryIndexPriorityWorker_AssistedFactory> createFactoryProvider(
      LibraryIndexPriorityWorker_Factory delegateFactory) {
    return InstanceFactory.create(new LibraryIndexPriorityWorker_AssistedFactory_Impl(delegateFactory));
  }
}
