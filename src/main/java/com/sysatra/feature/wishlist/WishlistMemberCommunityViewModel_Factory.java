/*
 * Supplies WishlistMemberCommunityViewModel instances to Dagger, each built around the
 * SysaTraRepository that the held provider yields. get pulls the repository and delegates to
 * newInstance, which can also be called alone when a repository is already at hand.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistMemberCommunityViewModel_Factory implements Factory<WishlistMemberCommunityViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private WishlistMemberCommunityViewModel_Factory(
      Provider<SysaTraRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public WishlistMemberCommunityViewModel get() {
    // Builds a new view model on every call.
    return newInstance(repositoryProvider.get());
  }

  public static WishlistMemberCommunityViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider) {
    return new WishlistMemberCommunityViewModel_Factory(repositoryProvider);
  }

  public static WishlistMemberCommunityViewModel newInstance(SysaTraRepository repository) {
    return new WishlistMemberCommunityViewModel(repository);
  }
}
