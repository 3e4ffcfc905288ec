/*
 * Creates WishlistFollowedListViewModel objects from three providers: a SysaTraRepository,
 * WishlistMutations and WishlistChanges. create() captures the providers once. Each get() then
 * resolves them and forwards the values to newInstance(), which invokes the constructor.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistFollowedListViewModel_Factory implements Factory<WishlistFollowedListViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WishlistMutations> mutationsProvider;

  private final Provider<WishlistChanges> changesProvider;

  private WishlistFollowedListViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistMutations> mutationsProvider, Provider<WishlistChanges> changesProvider) {
    this.repositoryProvider = repositoryProvider;
    this.mutationsProvider = mutationsProvider;
    this.changesProvider = changesProvider;
  }

  @Override
  public WishlistFollowedListViewModel get() {
    // Resolution order matches the constructor's parameter order, and a new view model results on
    // every call.
    return newInstance(repositoryProvider.get(), mutationsProvider.get(), changesProvider.get());
  }

  /**
   * Static entry point; the constructor is private, so factories are made only here.
   */
  public static WishlistFollowedListViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistMutations> mutationsProvider, Provider<WishlistChanges> changesProvider) {
    return new WishlistFollowedListViewModel_Factory(repositoryProvider, mutationsProvider, changesProvider);
  }

  /**
   * Builds the view model straight from dependencies that are already resolved, bypassing the
   * providers.
   */
  public static WishlistFollowedListViewModel newInstance(SysaTraRepository repository,
      WishlistMutations mutations, WishlistChanges changes) {
    return new WishlistFollowedListViewModel(repository, mutations, changes);
  }
}
