/*
 * Supplies WishlistReviewsViewModel to Dagger; its only dependency is the SysaTraRepository, read
 * from the stored provider on each get and passed to newInstance.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class WishlistReviewsViewModel_Factory implements Factory<WishlistReviewsViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private WishlistReviewsViewModel_Factory(Provider<SysaTraRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public WishlistReviewsViewModel get() {
    // This factory never reuses a view model, so each get yields a fresh one built from the
    // repository the provider returns at that moment.
    return newInstance(repositoryProvider.get());
  }

  public static WishlistReviewsViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider) {
    return new WishlistReviewsViewModel_Factory(repositoryProvider);
  }

  public static WishlistReviewsViewModel newInstance(SysaTraRepository repository) {
    return new WishlistReviewsViewModel(repository);
  }
}
