/*
 * Builds WishlistMutations objects for Dagger from a SysaTraRepository provider and a
 * WishlistChanges provider. get resolves both, the repository first, and passes them to
 * newInstance, which calls the constructor.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistMutations_Factory implements Factory<WishlistMutations> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WishlistChanges> changesProvider;

  private WishlistMutations_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistChanges> changesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.changesProvider = changesProvider;
  }

  @Override
  public WishlistMutations get() {
    // Returns a new WishlistMutations on each call. Whether the repository and changes objects are
    // shared depends on what the two providers return.
    return newInstance(repositoryProvider.get(), changesProvider.get());
  }

  public static WishlistMutations_Factory create(
      Provider<SysaTraRepository> repositoryProvider, Provider<WishlistChanges> changesProvider) {
    return new WishlistMutations_Factory(repositoryProvider, changesProvider);
  }

  public static WishlistMutations newInstance(SysaTraRepository repository,
      WishlistChanges changes) {
    return new WishlistMutations(repository, changes);
  }
}
