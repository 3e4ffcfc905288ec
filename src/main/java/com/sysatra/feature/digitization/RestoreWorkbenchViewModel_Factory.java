/*
 * Builds RestoreWorkbenchViewModel objects for Dagger from two providers: a SysaTraRepository and
 * a MediaStoreImageSaver. create() stores them. Each get() reads both and passes them to
 * newInstance(), which calls the constructor, so the view model receives whatever those two
 * bindings yield.
 */
package com.sysatra.feature.digitization;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RestoreWorkbenchViewModel_Factory implements Factory<RestoreWorkbenchViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<MediaStoreImageSaver> mediaStoreImageSaverProvider;

  private RestoreWorkbenchViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<MediaStoreImageSaver> mediaStoreImageSaverProvider) {
    this.repositoryProvider = repositoryProvider;
    this.mediaStoreImageSaverProvider = mediaStoreImageSaverProvider;
  }

  @Override
  public RestoreWorkbenchViewModel get() {
    // Arguments follow the constructor's order: repository first, then the image saver. Each
    // provider is read again on every call.
    return newInstance(repositoryProvider.get(), mediaStoreImageSaverProvider.get());
  }

  public static RestoreWorkbenchViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<MediaStoreImageSaver> mediaStoreImageSaverProvider) {
    return new RestoreWorkbenchViewModel_Factory(repositoryProvider, mediaStoreImageSaverProvider);
  }

  public static RestoreWorkbenchViewModel newInstance(SysaTraRepository repository,
      MediaStoreImageSaver mediaStoreImageSaver) {
    return new RestoreWorkbenchViewModel(repository, mediaStoreImageSaver);
  }
}
