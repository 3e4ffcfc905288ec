/*
 * Builds ScanSaveViewModel objects for Dagger from a MediaStoreImageSaver provider. create() keeps
 * the provider, and each get() reads it and passes the saver to newInstance(), which calls the
 * constructor.
 */
package com.sysatra.feature.digitization;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ScanSaveViewModel_Factory implements Factory<ScanSaveViewModel> {
  private final Provider<MediaStoreImageSaver> mediaStoreImageSaverProvider;

  private ScanSaveViewModel_Factory(Provider<MediaStoreImageSaver> mediaStoreImageSaverProvider) {
    this.mediaStoreImageSaverProvider = mediaStoreImageSaverProvider;
  }

  @Override
  public ScanSaveViewModel get() {
    return newInstance(mediaStoreImageSaverProvider.get());
  }

  public static ScanSaveViewModel_Factory create(
      Provider<MediaStoreImageSaver> mediaStoreImageSaverProvider) {
    return new ScanSaveViewModel_Factory(mediaStoreImageSaverProvider);
  }

  /**
   * Static entry for code that already holds a saver and can skip the provider.
   */
  public static ScanSaveViewModel newInstance(MediaStoreImageSaver mediaStoreImageSaver) {
    return new ScanSaveViewModel(mediaStoreImageSaver);
  }
}
