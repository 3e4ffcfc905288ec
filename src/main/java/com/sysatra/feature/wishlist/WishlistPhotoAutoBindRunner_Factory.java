/*
 * Builds WishlistPhotoAutoBindRunner objects for Dagger from providers of the database,
 * WishlistPhotoLinks, WishlistPhotoBindAuthority and the network repository. create stores the
 * four providers without resolving them. get then resolves each in constructor order and passes
 * the results to newInstance, which calls the constructor directly.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistPhotoAutoBindRunner_Factory implements Factory<WishlistPhotoAutoBindRunner> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<WishlistPhotoLinks> photoLinksProvider;

  private final Provider<WishlistPhotoBindAuthority> authorityProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  /**
   * Private, so create is the only way to obtain this factory.
   */
  private WishlistPhotoAutoBindRunner_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistPhotoBindAuthority> authorityProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    this.databaseProvider = databaseProvider;
    this.photoLinksProvider = photoLinksProvider;
    this.authorityProvider = authorityProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public WishlistPhotoAutoBindRunner get() {
    // Each call builds a new runner. The providers are resolved left to right, database first and
    // repository last, and a provider that throws stops the later ones from being resolved.
    return newInstance(databaseProvider.get(), photoLinksProvider.get(), authorityProvider.get(), repositoryProvider.get());
  }

  public static WishlistPhotoAutoBindRunner_Factory create(
      Provider<SysaTraDatabase> databaseProvider, Provider<WishlistPhotoLinks> photoLinksProvider,
      Provider<WishlistPhotoBindAuthority> authorityProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new WishlistPhotoAutoBindRunner_Factory(databaseProvider, photoLinksProvider, authorityProvider, repositoryProvider);
  }

  /**
   * Lets callers that already hold all four dependencies build a runner without any providers. The
   * argument order must match the constructor's.
   */
  public static WishlistPhotoAutoBindRunner newInstance(SysaTraDatabase database,
      WishlistPhotoLinks photoLinks, WishlistPhotoBindAuthority authority,
      SysaTraRepository repository) {
    return new WishlistPhotoAutoBindRunner(database, photoLinks, authority, repository);
  }
}
