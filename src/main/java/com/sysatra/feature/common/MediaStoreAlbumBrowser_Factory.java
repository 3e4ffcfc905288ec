/*
 * Builds MediaStoreAlbumBrowser objects through Dagger's Factory interface: create keeps a Context
 * Provider, and get resolves a Context on each call and passes it to newInstance, which runs the
 * constructor.
 */
package com.sysatra.feature.common;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaStoreAlbumBrowser_Factory implements Factory<MediaStoreAlbumBrowser> {
  private final Provider<Context> contextProvider;

  private MediaStoreAlbumBrowser_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaStoreAlbumBrowser get() {
    // Each call makes a new browser, since this factory caches nothing.
    return newInstance(contextProvider.get());
  }

  public static MediaStoreAlbumBrowser_Factory create(Provider<Context> contextProvider) {
    return new MediaStoreAlbumBrowser_Factory(contextProvider);
  }

  public static MediaStoreAlbumBrowser newInstance(Context context) {
    return new MediaStoreAlbumBrowser(context);
  }
}
