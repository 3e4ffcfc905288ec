/*
 * Implements the assisted factory for AlbumSyncWorker. create(Context, WorkerParameters) forwards
 * both values to AlbumSyncWorker_Factory.get, which adds the sync service from its provider. The
 * two static methods wrap a new instance in an InstanceFactory, so the component receives a
 * provider whose get() always returns that same instance.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class AlbumSyncWorker_AssistedFactory_Impl implements AlbumSyncWorker_AssistedFactory {
  private final AlbumSyncWorker_Factory delegateFactory;

  AlbumSyncWorker_AssistedFactory_Impl(AlbumSyncWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public AlbumSyncWorker create(Context context, WorkerParameters workerParameters) {
    return delegateFactory.get(context, workerParameters);
  }

  public static Provider<AlbumSyncWorker_AssistedFactory> create(
      AlbumSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new AlbumSyncWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Does the same as create(), except that it returns dagger.internal.Provider instead of
   * javax.inject.Provider. Each call builds a separate instance.
   */
  public static dagger.internal.Provider<AlbumSyncWorker_AssistedFactory> createFactoryProvider(
      AlbumSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new AlbumSyncWorker_AssistedFactory_Impl(delegateFactory));
  }
}
