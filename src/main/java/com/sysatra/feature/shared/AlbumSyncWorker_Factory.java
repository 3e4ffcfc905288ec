/*
 * Builds AlbumSyncWorker objects. The Context and the WorkerParameters come from each caller,
 * while the AlbumSyncService comes from the stored provider. That provider is called once per
 * worker, and all three values go to the worker constructor through newInstance.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

public final class AlbumSyncWorker_Factory {
  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private AlbumSyncWorker_Factory(Provider<AlbumSyncService> albumSyncServiceProvider) {
    this.albumSyncServiceProvider = albumSyncServiceProvider;
  }

  public AlbumSyncWorker get(Context context, WorkerParameters workerParams) {
    // Nothing is cached here. Every worker asks the provider for the service again, and whether
    // that returns a shared instance depends on how that provider is scoped.
    return newInstance(context, workerParams, albumSyncServiceProvider.get());
  }

  public static AlbumSyncWorker_Factory create(
      Provider<AlbumSyncService> albumSyncServiceProvider) {
    return new AlbumSyncWorker_Factory(albumSyncServiceProvider);
  }

  public static AlbumSyncWorker newInstance(Context context, WorkerParameters workerParams,
      AlbumSyncService albumSyncService) {
    return new AlbumSyncWorker(context, workerParams, albumSyncService);
  }
}
