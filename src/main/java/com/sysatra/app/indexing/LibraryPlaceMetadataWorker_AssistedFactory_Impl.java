/*
 * Implements the LibraryPlaceMetadataWorker assisted factory by handing the Context and
 * WorkerParameters that WorkManager supplies to LibraryPlaceMetadataWorker_Factory, which adds the
 * injected index service. Both static methods wrap a fresh instance in InstanceFactory and differ
 * only in returning a javax.inject or a dagger.internal Provider.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class LibraryPlaceMetadataWorker_AssistedFactory_Impl implements LibraryPlaceMetadataWorker_AssistedFactory {
  private final LibraryPlaceMetadataWorker_Factory delegateFactory;

  LibraryPlaceMetadataWorker_AssistedFactory_Impl(
      LibraryPlaceMetadataWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public LibraryPlaceMetadataWorker create(Context context, WorkerParameters parameters) {
    return delegateFactory.get(context, parameters);
  }

  public static Provider<LibraryPlaceMetadataWorker_AssistedFactory> create(
      LibraryPlaceMetadataWorker_Factory delegateFactory) {
    // Each call makes a new wrapper instance, and the InstanceFactory then returns that same one
    // every time it is asked.
    return InstanceFactory.create(new LibraryPlaceMetadataWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<LibraryPlaceMetadataWorker_AssistedFactory> createFactoryProvider(
      LibraryPlaceMetadataWorker_Factory delegateFactory) {
    return InstanceFactory.create(new LibraryPlaceMetadataWorker_AssistedFactory_Impl(delegateFactory));
  }
}
