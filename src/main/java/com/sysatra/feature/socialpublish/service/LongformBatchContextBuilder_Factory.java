/*
 * Creates LongformBatchContextBuilder objects from four collaborators: the caption client, the
 * image encoder and two photo vision cache stores. get() resolves each provider at call time in
 * constructor order and forwards the results through newInstance. Its product is in turn one of
 * the inputs to LongformArticleOrchestrator_Factory, which also takes the caption client, encoder
 * and per-ref cache store directly.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformBatchContextBuilder_Factory implements Factory<LongformBatchContextBuilder> {
  private final Provider<SocialCaptionClient> captionClientProvider;

  private final Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider;

  private final Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider;

  /**
   * Among these factories the digest cache store is taken only here, unlike the per-ref store that
   * the orchestrator factory also takes.
   */
  private final Provider<PhotoVisionDigestCacheStore> photoVisionDigestCacheStoreProvider;

  private LongformBatchContextBuilder_Factory(
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider,
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider,
      Provider<PhotoVisionDigestCacheStore> photoVisionDigestCacheStoreProvider) {
    this.captionClientProvider = captionClientProvider;
    this.cloudVisionImageEncoderProvider = cloudVisionImageEncoderProvider;
    this.photoVisionPerRefCacheStoreProvider = photoVisionPerRefCacheStoreProvider;
    this.photoVisionDigestCacheStoreProvider = photoVisionDigestCacheStoreProvider;
  }

  @Override
  public LongformBatchContextBuilder get() {
    // Provider order matches newInstance's parameters; each type is distinct, so a misordering
    // fails to compile.
    return newInstance(captionClientProvider.get(), cloudVisionImageEncoderProvider.get(), photoVisionPerRefCacheStoreProvider.get(), photoVisionDigestCacheStoreProvider.get());
  }

  public static LongformBatchContextBuilder_Factory create(
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider,
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider,
      Provider<PhotoVisionDigestCacheStore> photoVisionDigestCacheStoreProvider) {
    return new LongformBatchContextBuilder_Factory(captionClientProvider, cloudVisionImageEncoderProvider, photoVisionPerRefCacheStoreProvider, photoVisionDigestCacheStoreProvider);
  }

  /**
   * Builds directly from resolved objects without providers.
   */
  public static LongformBatchContextBuilder newInstance(SocialCaptionClient captionClient,
      CloudVisionImageEncoder cloudVisionImageEncoder,
      PhotoVisionPerRefCacheStore photoVisionPerRefCacheStore,
      PhotoVisionDigestCacheStore photoVisionDigestCacheStore) {
    return new LongformBatchContextBuilder(captionClient, cloudVisionImageEncoder, photoVisionPerRefCacheStore, photoVisionDigestCacheStore);
  }
}
