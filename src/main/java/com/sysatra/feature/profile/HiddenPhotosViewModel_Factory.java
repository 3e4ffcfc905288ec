/*
 * Builds HiddenPhotosViewModel instances for Dagger from a timeline repository provider and a
 * photo locality index provider. create captures both providers. Every get resolves them and calls
 * newInstance, the single constructor call site.
 */
package com.sysatra.feature.profile;

import com.sysatra.feature.timeline.PhotoLocalityIndex;
import com.sysatra.feature.timeline.TimelineRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HiddenPhotosViewModel_Factory implements Factory<HiddenPhotosViewModel> {
  private final Provider<TimelineRepository> repositoryProvider;

  private final Provider<PhotoLocalityIndex> photoLocalityIndexProvider;

  private HiddenPhotosViewModel_Factory(Provider<TimelineRepository> repositoryProvider,
      Provider<PhotoLocalityIndex> photoLocalityIndexProvider) {
    this.repositoryProvider = repositoryProvider;
    this.photoLocalityIndexProvider = photoLocalityIndexProvider;
  }

  @Override
  public HiddenPhotosViewModel get() {
    // Both providers are queried on each call, and a fresh view model is constructed each time.
    return newInstance(repositoryProvider.get(), photoLocalityIndexProvider.get());
  }

  public static HiddenPhotosViewModel_Factory create(
      Provider<TimelineRepository> repositoryProvider,
      Provider<PhotoLocalityIndex> photoLocalityIndexProvider) {
    return new HiddenPhotosViewModel_Factory(repositoryProvider, photoLocalityIndexProvider);
  }

  /**
   * Parameter order follows the constructor: repository first, then the locality index.
   */
  public static HiddenPhotosViewModel newInstance(TimelineRepository repository,
      PhotoLocalityIndex photoLocalityIndex) {
    return new HiddenPhotosViewModel(repository, photoLocalityIndex);
  }
}
