/*
 * Builds WishlistPhotoLinks objects for Dagger from providers of the database, TimelineRepository,
 * WishlistPhotoBindAuthority and MediaStoreRepository. The last two come from the timeline
 * package. create stores the four providers, and get resolves them in constructor order and passes
 * them to newInstance, which calls the constructor. WishlistPhotoBindAuthority is also a
 * dependency of WishlistPhotoAutoBindRunner.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.timeline.MediaStoreRepository;
import com.sysatra.feature.timeline.TimelineRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistPhotoLinks_Factory implements Factory<WishlistPhotoLinks> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<TimelineRepository> timelineProvider;

  private final Provider<WishlistPhotoBindAuthority> bindAuthorityProvider;

  private final Provider<MediaStoreRepository> mediaStoreProvider;

  /**
   * Private, so create is the only way in.
   */
  private WishlistPhotoLinks_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<TimelineRepository> timelineProvider,
      Provider<WishlistPhotoBindAuthority> bindAuthorityProvider,
      Provider<MediaStoreRepository> mediaStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.timelineProvider = timelineProvider;
    this.bindAuthorityProvider = bindAuthorityProvider;
    this.mediaStoreProvider = mediaStoreProvider;
  }

  @Override
  public WishlistPhotoLinks get() {
    // Each call builds a new WishlistPhotoLinks. The providers are resolved left to right, and a
    // failure in one prevents the later ones from being resolved.
    return newInstance(databaseProvider.get(), timelineProvider.get(), bindAuthorityProvider.get(), mediaStoreProvider.get());
  }

  public static WishlistPhotoLinks_Factory create(Provider<SysaTraDatabase> databaseProvider,
      Provider<TimelineRepository> timelineProvider,
      Provider<WishlistPhotoBindAuthority> bindAuthorityProvider,
      Provider<MediaStoreRepository> mediaStoreProvider) {
    return new WishlistPhotoLinks_Factory(databaseProvider, timelineProvider, bindAuthorityProvider, mediaStoreProvider);
  }

  /**
   * Usable directly when all four dependencies are already at hand. The argument order must stay
   * the same as the constructor's.
   */
  public static WishlistPhotoLinks newInstance(SysaTraDatabase database,
      TimelineRepository timeline, WishlistPhotoBindAuthority bindAuthority,
      MediaStoreRepository mediaStore) {
    return new WishlistPhotoLinks(database, timeline, bindAuthority, mediaStore);
  }
}
