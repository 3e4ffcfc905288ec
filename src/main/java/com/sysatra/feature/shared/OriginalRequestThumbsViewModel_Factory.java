/*
 * Produces OriginalRequestThumbsViewModel instances, each built around a resolver taken from the
 * single stored provider. The get() method delegates to newInstance, and create is the only public
 * way to make the factory.
 */
package com.sysatra.feature.shared;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalRequestThumbsViewModel_Factory implements Factory<OriginalRequestThumbsViewModel> {
  private final Provider<OriginalRequestThumbResolver> resolverProvider;

  private OriginalRequestThumbsViewModel_Factory(
      Provider<OriginalRequestThumbResolver> resolverProvider) {
    this.resolverProvider = resolverProvider;
  }

  @Override
  public OriginalRequestThumbsViewModel get() {
    // The resolver provider is read once per get() call, so whether two ViewModels share a
    // resolver depends on that provider.
    return newInstance(resolverProvider.get());
  }

  public static OriginalRequestThumbsViewModel_Factory create(
      Provider<OriginalRequestThumbResolver> resolverProvider) {
    return new OriginalRequestThumbsViewModel_Factory(resolverProvider);
  }

  /**
   * Accepts an already built resolver and passes it straight to the ViewModel constructor.
   */
  public static OriginalRequestThumbsViewModel newInstance(
      OriginalRequestThumbResolver resolver) {
    return new OriginalRequestThumbsViewModel(resolver);
  }
}
