/*
 * Supplies SocialPlatformDeliverRouter objects whose single dependency is a
 * PendingAlbumDeliverService. get() obtains one service from its provider per call and passes it
 * to newInstance, which calls the router constructor.
 */
package com.sysatra.feature.socialpublish.delivery;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialPlatformDeliverRouter_Factory implements Factory<SocialPlatformDeliverRouter> {
  private final Provider<PendingAlbumDeliverService> pendingAlbumDeliverServiceProvider;

  private SocialPlatformDeliverRouter_Factory(
      Provider<PendingAlbumDeliverService> pendingAlbumDeliverServiceProvider) {
    this.pendingAlbumDeliverServiceProvider = pendingAlbumDeliverServiceProvider;
  }

  @Override
  public SocialPlatformDeliverRouter get() {
    // The service is requested only when a router is built, so if the service cannot be provided,
    // this get() fails with it.
    return newInstance(pendingAlbumDeliverServiceProvider.get());
  }

  public static SocialPlatformDeliverRouter_Factory create(
      Provider<PendingAlbumDeliverService> pendingAlbumDeliverServiceProvider) {
    return new SocialPlatformDeliverRouter_Factory(pendingAlbumDeliverServiceProvider);
  }

  public static SocialPlatformDeliverRouter newInstance(
      PendingAlbumDeliverService pendingAlbumDeliverService) {
    return new SocialPlatformDeliverRouter(pendingAlbumDeliverService);
  }
}
