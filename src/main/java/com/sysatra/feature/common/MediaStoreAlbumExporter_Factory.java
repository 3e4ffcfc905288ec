/*
 * Builds MediaStoreAlbumExporter objects through Dagger's Factory interface from a Context
 * provider and a MediaStoreAlbumBrowser provider. create only stores the two providers, and get
 * resolves both on each call and hands them to newInstance, which runs the exporter constructor.
 */
package com.sysatra.feature.common;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MediaStoreAlbumExporter_Factory implements Factory<MediaStoreAlbumExporter> {
  private final Provider<Context> contextProvider;

  /**
   * Whether the exporter shares a browser with other users depends on what this provider returns.
   * This factory does not fix that.
   */
  private final Provider<MediaStoreAlbumBrowser> mediaStoreAlbumBrowserProvider;

  private MediaStoreAlbumExporter_Factory(Provider<Context> contextProvider,
      Provider<MediaStoreAlbumBrowser> mediaStoreAlbumBrowserProvider) {
    this.contextProvider = contextProvider;
    this.mediaStoreAlbumBrowserProvider = mediaStoreAlbumBrowserProvider;
  }

  @Override
  public MediaStoreAlbumExporter get() {
    // The Context is resolved before the browser, and each call makes a new exporter.
    return newInstance(contextProvider.get(), mediaStoreAlbumBrowserProvider.get());
  }

  public static MediaStoreAlbumExporter_Factory create(Provider<Context> contextProvider,
      Provider<MediaStoreAlbumBrowser> mediaStoreAlbumBrowserProvider) {
    return new MediaStoreAlbumExporter_Factory(contextProvider, mediaStoreAlbumBrowserProvider);
  }

  public static MediaStoreAlbumExporter newInstance(Context context,
      MediaStoreAlbumBrowser mediaStoreAlbumBrowser) {
    return new MediaStoreAlbumExporter(context, mediaStoreAlbumBrowser);
  }
}
