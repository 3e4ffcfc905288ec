/*
 * Supplies SocialCaptionCopyPublishService objects to Dagger from a CaptionGenerationHistoryStore
 * provider and a SocialDeliverRecordWriter provider, the latter from the delivery package. create
 * captures both providers. get reads the history store first, then the writer, and newInstance
 * passes them to the constructor in that order.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.feature.socialpublish.delivery.SocialDeliverRecordWriter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialCaptionCopyPublishService_Factory implements Factory<SocialCaptionCopyPublishService> {
  private final Provider<CaptionGenerationHistoryStore> historyStoreProvider;

  private final Provider<SocialDeliverRecordWriter> deliverRecordWriterProvider;

  private SocialCaptionCopyPublishService_Factory(
      Provider<CaptionGenerationHistoryStore> historyStoreProvider,
      Provider<SocialDeliverRecordWriter> deliverRecordWriterProvider) {
    this.historyStoreProvider = historyStoreProvider;
    this.deliverRecordWriterProvider = deliverRecordWriterProvider;
  }

  @Override
  public SocialCaptionCopyPublishService get() {
    // Each call produces a new service. The history store and writer it receives are whatever
    // those providers return at that moment.
    return newInstance(historyStoreProvider.get(), deliverRecordWriterProvider.get());
  }

  public static SocialCaptionCopyPublishService_Factory create(
      Provider<CaptionGenerationHistoryStore> historyStoreProvider,
      Provider<SocialDeliverRecordWriter> deliverRecordWriterProvider) {
    return new SocialCaptionCopyPublishService_Factory(historyStoreProvider, deliverRecordWriterProvider);
  }

  public static SocialCaptionCopyPublishService newInstance(
      CaptionGenerationHistoryStore historyStore, SocialDeliverRecordWriter deliverRecordWriter) {
    return new SocialCaptionCopyPublishService(historyStore, deliverRecordWriter);
  }
}
