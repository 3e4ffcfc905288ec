/*
 * Supplies SocialCaptionV2Orchestrator objects from four providers that are held in fields and
 * read only when get runs. The constructor is private, so create is the only way to build the
 * factory. newInstance skips the providers and takes ready objects in the same order as the
 * orchestrator constructor.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialCaptionV2Orchestrator_Factory implements Factory<SocialCaptionV2Orchestrator> {
  private final Provider<SocialCaptionClient> clientProvider;

  private final Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider;

  private final Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider;

  private final Provider<PhotoVisionDigestCacheStore> photoVisionDigestCacheStoreProvider;

  private SocialCaptionV2Orchestrator_Factory(Provider<SocialCaptionClient> clientProvider,
      Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider,
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider,
      Provider<PhotoVisionDigestCacheStore> photoVisionDigestCacheStoreProvider) {
    this.clientProvider = clientProvider;
    this.cloudVisionImageEncoderProvider = cloudVisionImageEncoderProvider;
    this.photoVisionPerRefCacheStoreProvider = photoVisionPerRefCacheStoreProvider;
    this.photoVisionDigestCacheStoreProvider = photoVisionDigestCacheStoreProvider;
  }

  @Override
  public SocialCaptionV2Orchestrator get() {
    // Providers are read in argument order, from the client to the digest cache store. If a
    // provider field is null, the NullPointerException is thrown here, not in create, because
    // create never dereferences it.
    return newInstance(clientProvider.get(), cloudVisionImageEncoderProvider.get(), photoVisionPerRefCacheStoreProvider.get(), photoVisionDigestCacheStoreProvider.get());
  }

  public static SocialCaptionV2Orchestrator_Factory create(
      Provider<SocialCaptionClient> clientProvider,
      Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider,
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider,
      Provider<PhotoVisionDigestCacheStore> photoVisionDigestCacheStoreProvider) {
    // The two cache store providers have different generic types, so swapping them in this call or
    // in a caller of create fails to compile rather than wiring the wrong store.
    return new SocialCaptionV2Orchestrator_Factory(clientProvider, cloudVisionImageEncoderProvider, photoVisionPerRefCacheStoreProvider, photoVisionDigestCacheStoreProvider);
  }

  public static SocialCaptionV2Orchestrator newInstance(SocialCaptionClient client,
      CloudVisionImageEncoder cloudVisionImageEncoder,
      PhotoVisionPerRefCacheStore photoVisionPerRefCacheStore,
      PhotoVisionDigestCacheStore photoVisionDigestCacheStore) {
    // Each call builds a new orchestrator. Any sharing of the client, encoder or stores between
    // orchestrators depends on what the callers pass in.
    return new SocialCaptionV2Orchestrator(client, cloudVisionImageEncoder, photoVisionPerRefCacheStore, photoVisionDigestCacheStore);
  }
}
