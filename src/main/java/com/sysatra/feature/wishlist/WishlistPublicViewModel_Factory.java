/*
 * Builds WishlistPublicViewModel for Dagger from eight providers: the repository plus
 * collaborators for footprint, photo links, not-interested entries, mutations, manual visits,
 * photo auto-binding and WeChat sharing. create stores them, and get resolves each one once per
 * call and passes the values to newInstance, which forwards them to the constructor in one fixed
 * order. The field order, the get argument order and the newInstance parameter order all follow
 * the constructor; because the eight types all differ, a swapped argument fails to compile instead
 * of passing silently.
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
public final class WishlistPublicViewModel_Factory implements Factory<WishlistPublicViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WishlistLocalFootprint> footprintProvider;

  private final Provider<WishlistPhotoLinks> photoLinksProvider;

  private final Provider<WishlistNotInterestedStore> notInterestedProvider;

  private final Provider<WishlistMutations> mutationsProvider;

  private final Provider<WishlistManualVisitStore> manualVisitsProvider;

  private final Provider<WishlistPhotoAutoBindRunner> autoBindProvider;

  private final Provider<WishlistWeChatShareRunner> weChatShareProvider;

  // The constructor is private, so callers go through create, and the provider set stays fixed for
  // the factory's lifetime.
  private WishlistPublicViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistNotInterestedStore> notInterestedProvider,
      Provider<WishlistMutations> mutationsProvider,
      Provider<WishlistManualVisitStore> manualVisitsProvider,
      Provider<WishlistPhotoAutoBindRunner> autoBindProvider,
      Provider<WishlistWeChatShareRunner> weChatShareProvider) {
    this.repositoryProvider = repositoryProvider;
    this.footprintProvider = footprintProvider;
    this.photoLinksProvider = photoLinksProvider;
    this.notInterestedProvider = notInterestedProvider;
    this.mutationsProvider = mutationsProvider;
    this.manualVisitsProvider = manualVisitsProvider;
    this.autoBindProvider = autoBindProvider;
    this.weChatShareProvider = weChatShareProvider;
  }

  @Override
  public WishlistPublicViewModel get() {
    // Every provider is asked again on each call, in argument order, so each view model gets
    // whatever instances those providers hand out at that moment; this factory shares nothing
    // between view models itself.
    return newInstance(repositoryProvider.get(), footprintProvider.get(), photoLinksProvider.get(), notInterestedProvider.get(), mutationsProvider.get(), manualVisitsProvider.get(), autoBindProvider.get(), weChatShareProvider.get());
  }

  public static WishlistPublicViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistLocalFootprint> footprintProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistNotInterestedStore> notInterestedProvider,
      Provider<WishlistMutations> mutationsProvider,
      Provider<WishlistManualVisitStore> manualVisitsProvider,
      Provider<WishlistPhotoAutoBindRunner> autoBindProvider,
      Provider<WishlistWeChatShareRunner> weChatShareProvider) {
    return new WishlistPublicViewModel_Factory(repositoryProvider, footprintProvider, photoLinksProvider, notInterestedProvider, mutationsProvider, manualVisitsProvider, autoBindProvider, weChatShareProvider);
  }

  // No checks are made here, so whatever the caller passes, null included, reaches the constructor
  // unchanged.
  public static WishlistPublicViewModel newInstance(SysaTraRepository repository,
      WishlistLocalFootprint footprint, WishlistPhotoLinks photoLinks,
      WishlistNotInterestedStore notInterestedStore, WishlistMutations mutations,
      WishlistManualVisitStore manualVisitStore, WishlistPhotoAutoBindRunner autoBindRunner,
      WishlistWeChatShareRunner weChatShareRunner) {
    return new WishlistPublicViewModel(repository, footprint, photoLinks, notInterestedStore, mutations, manualVisitStore, autoBindRunner, weChatShareRunner);
  }
}
