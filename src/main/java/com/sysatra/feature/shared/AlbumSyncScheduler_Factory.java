/*
 * Builds AlbumSyncScheduler instances for Dagger from an Android Context, the album sync service
 * and the foreground work coordinator, resolving all three providers on every get and handing them
 * to the constructor through newInstance.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.feature.common.ForegroundWorkCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumSyncScheduler_Factory implements Factory<AlbumSyncScheduler> {
  private final Provider<Context> contextProvider;

  private final Provider<AlbumSyncService> albumSyncServiceProvider;

  private final Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider;

  private AlbumSyncScheduler_Factory(Provider<Context> contextProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider) {
    this.contextProvider = contextProvider;
    this.albumSyncServiceProvider = albumSyncServiceProvider;
    this.foregroundWorkCoordinatorProvider = foregroundWorkCoordinatorProvider;
  }

  @Override
  public AlbumSyncScheduler get() {
    // Unlike the drain factories, this one resolves the album sync service directly instead of
    // wrapping it in a Lazy, so the scheduler receives a ready instance when it is constructed.
    return newInstance(contextProvider.get(), albumSyncServiceProvider.get(), foregroundWorkCoordinatorProvider.get());
  }

  public static AlbumSyncScheduler_Factory create(Provider<Context> contextProvider,
      Provider<AlbumSyncService> albumSyncServiceProvider,
      Provider<ForegroundWorkCoordinator> foregroundWorkCoordinatorProvider) {
    return new AlbumSyncScheduler_Factory(contextProvider, albumSyncServiceProvider, foregroundWorkCoordinatorProvider);
  }

  public static AlbumSyncScheduler newInstance(Context context, AlbumSyncService albumSyncService,
      ForegroundWorkCoordinator foregroundWorkCoordinator) {
    return new AlbumSyncScheduler(context, albumSyncService, foregroundWorkCoordinator);
  }
}
