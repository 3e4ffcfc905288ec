/*
 * Supplies VisionFactsSyncService objects to Dagger by pairing a SocialCaptionClient provider with
 * a PhotoVisionPerRefCacheStore provider. create stores both providers. get reads each of them
 * afresh and hands the two values to newInstance, which runs the constructor, so no service
 * instance is kept here.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VisionFactsSyncService_Factory implements Factory<VisionFactsSyncService> {
  private final Provider<SocialCaptionClient> clientProvider;

  private final Provider<PhotoVisionPerRefCacheStore> perRefCacheStoreProvider;

  private VisionFactsSyncService_Factory(Provider<SocialCaptionClient> clientProvider,
      Provider<PhotoVisionPerRefCacheStore> perRefCacheStoreProvider) {
    this.clientProvider = clientProvider;
    this.perRefCacheStoreProvider = perRefCacheStoreProvider;
  }

  @Override
  public VisionFactsSyncService get() {
    // Java evaluates arguments left to right, so on every call the client provider is asked before
    // the cache store provider.
    return newInstance(clientProvider.get(), perRefCacheStoreProvider.get());
  }

  public static VisionFactsSyncService_Factory create(
      Provider<SocialCaptionClient> clientProvider,
      Provider<PhotoVisionPerRefCacheStore> perRefCacheStoreProvider) {
    return new VisionFactsSyncService_Factory(clientProvider, perRefCacheStoreProvider);
  }

  public static VisionFactsSyncService newInstance(SocialCaptionClient client,
      PhotoVisionPerRefCacheStore perRefCacheStore) {
    return new VisionFactsSyncService(client, perRefCacheStore);
  }
}
