/*
 * Builds MediaStoreRepository from a Context provider. get() resolves the context at each call and
 * passes it to newInstance(), which calls the constructor.
 */
package com.sysatra.feature.timeline;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaStoreRepository_Factory implements Factory<MediaStoreRepository> {
  private final Provider<Context> contextProvider;

  private MediaStoreRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaStoreRepository get() {
    // Each call constructs a new repository, but the Context it receives comes from the provider.
    return newInstance(contextProvider.get());
  }

  public static MediaStoreRepository_Factory create(Provider<Context> contextProvider) {
    return new MediaStoreRepository_Factory(contextProvider);
  }

  public static MediaStoreRepository newInstance(Context context) {
    return new MediaStoreRepository(context);
  }
}
