/*
 * Supplies SystemMediaAlbumRepository instances to dependency injection by resolving the Context
 * provider on every get call and passing that value to the repository constructor through
 * newInstance.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SystemMediaAlbumRepository_Factory implements Factory<SystemMediaAlbumRepository> {
  private final Provider<Context> contextProvider;

  private SystemMediaAlbumRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SystemMediaAlbumRepository get() {
    // The Context is fetched on each call and is not cached in this factory.
    return newInstance(contextProvider.get());
  }

  public static SystemMediaAlbumRepository_Factory create(Provider<Context> contextProvider) {
    return new SystemMediaAlbumRepository_Factory(contextProvider);
  }

  public static SystemMediaAlbumRepository newInstance(Context context) {
    return new SystemMediaAlbumRepository(context);
  }
}
