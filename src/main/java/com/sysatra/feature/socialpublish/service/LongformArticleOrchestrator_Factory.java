/*
 * Wires LongformArticleOrchestrator to eight collaborators covering draft requests, captions,
 * batch context, image export and upload, vision encoding and caching, and job recovery. The
 * factory keeps one provider per collaborator; create() captures them, and get() resolves all
 * eight in a fixed order and passes them through newInstance to the constructor. Several inputs,
 * such as the caption client, image encoder and per-ref cache store, are also taken by
 * LongformBatchContextBuilder_Factory, whose product is one of the eight inputs here.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.feature.shared.ShareImageExporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformArticleOrchestrator_Factory implements Factory<LongformArticleOrchestrator> {
  private final Provider<ArticleDraftClient> clientProvider;

  private final Provider<SocialCaptionClient> captionClientProvider;

  /**
   * Supplies the builder that itself depends on the caption client, the encoder and both photo
   * vision cache stores.
   */
  private final Provider<LongformBatchContextBuilder> batchContextBuilderProvider;

  private final Provider<ShareImageExporter> shareImageExporterProvider;

  private final Provider<PlainBlobUploadClient> plainBlobUploadClientProvider;

  private final Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider;

  private final Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider;

  private final Provider<LongformJobRecoveryStore> recoveryStoreProvider;

  /**
   * Stores providers only; nothing is resolved until get(), so building the factory triggers no
   * collaborator construction.
   */
  private LongformArticleOrchestrator_Factory(Provider<ArticleDraftClient> clientProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<LongformBatchContextBuilder> batchContextBuilderProvider,
      Provider<ShareImageExporter> shareImageExporterProvider,
      Provider<PlainBlobUploadClient> plainBlobUploadClientProvider,
      Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider,
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider,
      Provider<LongformJobRecoveryStore> recoveryStoreProvider) {
    this.clientProvider = clientProvider;
    this.captionClientProvider = captionClientProvider;
    this.batchContextBuilderProvider = batchContextBuilderProvider;
    this.shareImageExporterProvider = shareImageExporterProvider;
    this.plainBlobUploadClientProvider = plainBlobUploadClientProvider;
    this.cloudVisionImageEncoderProvider = cloudVisionImageEncoderProvider;
    this.photoVisionPerRefCacheStoreProvider = photoVisionPerRefCacheStoreProvider;
    this.recoveryStoreProvider = recoveryStoreProvider;
  }

  @Override
  public LongformArticleOrchestrator get() {
    // Arguments follow newInstance's parameter order; all eight types differ, so a swapped pair is
    // a compile error rather than a silent miswiring. Each provider is queried on every call.
    return newInstance(clientProvider.get(), captionClientProvider.get(), batchContextBuilderProvider.get(), shareImageExporterProvider.get(), plainBlobUploadClientProvider.get(), cloudVisionImageEncoderProvider.get(), photoVisionPerRefCacheStoreProvider.get(), recoveryStoreProvider.get());
  }

  /**
   * Parameters are distinct types, so positional mistakes here also fail to compile.
   */
  public static LongformArticleOrchestrator_Factory create(Provider<ArticleDraftClient> clientProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<LongformBatchContextBuilder> batchContextBuilderProvider,
      Provider<ShareImageExporter> shareImageExporterProvider,
      Provider<PlainBlobUploadClient> plainBlobUploadClientProvider,
      Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider,
      Provider<PhotoVisionPerRefCacheStore> photoVisionPerRefCacheStoreProvider,
      Provider<LongformJobRecoveryStore> recoveryStoreProvider) {
    return new LongformArticleOrchestrator_Factory(clientProvider, captionClientProvider, batchContextBuilderProvider, shareImageExporterProvider, plainBlobUploadClientProvider, cloudVisionImageEncoderProvider, photoVisionPerRefCacheStoreProvider, recoveryStoreProvider);
  }

  /**
   * Lets callers build an orchestrator directly from already-resolved objects, bypassing
   * providers.
   */
  public static LongformArticleOrchestrator newInstance(ArticleDraftClient client,
      SocialCaptionClient captionClient, LongformBatchContextBuilder batchContextBuilder,
      ShareImageExporter shareImageExporter, PlainBlobUploadClient plainBlobUploadClient,
      CloudVisionImageEncoder cloudVisionImageEncoder,
      PhotoVisionPerRefCacheStore photoVisionPerRefCacheStore,
      LongformJobRecoveryStore recoveryStore) {
    return new LongformArticleOrchestrator(client, captionClient, batchContextBuilder, shareImageExporter, plainBlobUploadClient, cloudVisionImageEncoder, photoVisionPerRefCacheStore, recoveryStore);
  }
}
