/*
 * Supplies SocialCaptionJobOrchestrator objects to Dagger from six providers: the caption client,
 * a CloudVisionImageEncoder, the per-ref and digest photo vision cache stores, a job recovery
 * store and a VisionFactsSyncService. create captures all six. Each get call reads every provider
 * once and passes the values to newInstance, which calls the orchestrator's constructor.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialCaptionJobOrchestrator_Factory implements Factory<SocialCaptionJobOrchestrator> {
  /**
   * Provider of the caption client, which is itself built around an OkHttpClient.
   */
  private final Provider<SocialCaptionClient> clientProvider;

  private final Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider;

  /**
   * This cache store and the digest store below are each built from a Context alone. They are
   * still separate types and fill separate constructor slots.
   */
  private final Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider;

  private final Provider<PhotoVisionDigestCacheStore> photoVisionDigestCacheStoreProvider;

  /**
   * Provider of the recovery store, which is constructed from a Context.
   */
  private final Provider<SocialCaptionJobRecoveryStore> recoveryStoreProvider;

  private final Provider<VisionFactsSyncService> visionFactsSyncServiceProvider;

  private SocialCaptionJobOrchestrator_Factory(Provider<SocialCaptionClient> clientProvider,
      Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider,
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider,
      Provider<PhotoVisionDigestCacheStore> photoVisionDigestCacheStoreProvider,
      Provider<SocialCaptionJobRecoveryStore> recoveryStoreProvider,
      Provider<VisionFactsSyncService> visionFactsSyncServiceProvider) {
    this.clientProvider = clientProvider;
    this.cloudVisionImageEncoderProvider = cloudVisionImageEncoderProvider;
    this.photoVisionPerRefCacheStoreProvider = photoVisionPerRefCacheStoreProvider;
    this.photoVisionDigestCacheStoreProvider = photoVisionDigestCacheStoreProvider;
    this.recoveryStoreProvider = recoveryStoreProvider;
    this.visionFactsSyncServiceProvider = visionFactsSyncServiceProvider;
  }

  @Override
  public SocialCaptionJobOrchestrator get() {
    // Arguments evaluate left to right, so the client provider is asked first and the vision facts
    // provider last. If one provider throws, the providers after it are not called and no
    // orchestrator is made.
    return newInstance(clientProvider.get(), cloudVisionImageEncoderProvider.get(), photoVisionPerRefCacheStoreProvider.get(), photoVisionDigestCacheStoreProvider.get(), recoveryStoreProvider.get(), visionFactsSyncServiceProvider.get());
  }

  public static SocialCaptionJobOrchestrator_Factory create(
      Provider<SocialCaptionClient> clientProvider,
      Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider,
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider,
      Provider<PhotoVisionDigestCacheStore> photoVisionDigestCacheStoreProvider,
      Provider<SocialCaptionJobRecoveryStore> recoveryStoreProvider,
      Provider<VisionFactsSyncService> visionFactsSyncServiceProvider) {
    return new SocialCaptionJobOrchestrator_Factory(clientProvider, cloudVisionImageEncoderProvider, photoVisionPerRefCacheStoreProvider, photoVisionDigestCacheStoreProvider, recoveryStoreProvider, visionFactsSyncServiceProvider);
  }

  /**
   * Static route for code that already holds all six dependencies. The per-ref cache comes before
   * the digest cache here, in the same order they are passed to the constructor.
   */
  public static SocialCaptionJobOrchestrator newInstance(SocialCaptionClient client,
      CloudVisionImageEncoder cloudVisionImageEncoder,
      PhotoVisionPerRefCacheStore photoVisionPerRefCacheStore,
      PhotoVisionDigestCacheStore photoVisionDigestCacheStore,
      SocialCaptionJobRecoveryStore recoveryStore, VisionFactsSyncService visionFactsSyncService) {
    return new SocialCaptionJobOrchestrator(client, cloudVisionImageEncoder, photoVisionPerRefCacheStore, photoVisionDigestCacheStore, recoveryStore, visionFactsSyncService);
  }
}
