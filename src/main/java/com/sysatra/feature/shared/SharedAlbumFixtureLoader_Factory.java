/*
 * Builds SharedAlbumFixtureLoader objects for Dagger. create wraps a Context provider, and get()
 * fetches the Context only when it is called and passes it to newInstance.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SharedAlbumFixtureLoader_Factory implements Factory<SharedAlbumFixtureLoader> {
  private final Provider<Context> contextProvider;

  private SharedAlbumFixtureLoader_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedAlbumFixtureLoader get() {
    return newInstance(contextProvider.get());
  }

  /**
   * The constructor is private, so this is the only way to get the factory; the provider is stored
   * as given and is not checked.
   */
  public static SharedAlbumFixtureLoader_Factory create(Provider<Context> contextProvider) {
    return new SharedAlbumFixtureLoader_Factory(contextProvider);
  }

  public static SharedAlbumFixtureLoader newInstance(Context context) {
    return new SharedAlbumFixtureLoader(context);
  }
}
