/*
 * Builds PublishMaterialLibraryViewModel instances from an Android Context plus seven stores,
 * readers and clients. create wraps the eight providers in a fresh factory. Each get() call
 * resolves every provider once, in constructor order, and forwards the values through newInstance
 * to the view model constructor. newInstance can also be called directly with concrete arguments.
 */
package com.sysatra.feature.socialpublish.ui;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.feature.socialpublish.service.MemoirMaterialEntryStore;
import com.sysatra.feature.socialpublish.service.MemoirMaterialIngest;
import com.sysatra.feature.socialpublish.service.MemoirScreenshotCandidateStore;
import com.sysatra.feature.socialpublish.service.SocialCaptionClient;
import com.sysatra.feature.socialpublish.service.StyleSampleScreenshotReader;
import com.sysatra.feature.socialpublish.service.StyleSampleVerdictStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PublishMaterialLibraryViewModel_Factory implements Factory<PublishMaterialLibraryViewModel> {
  /**
   * The Context arrives through a provider like every other dependency. Which Context it is, and
   * how long it lives, is settled by whatever binds it.
   */
  private final Provider<Context> contextProvider;

  private final Provider<MemoirScreenshotCandidateStore> candidateStoreProvider;

  private final Provider<StyleSampleVerdictStore> verdictStoreProvider;

  private final Provider<StyleSampleScreenshotReader> screenshotReaderProvider;

  private final Provider<MemoirMaterialEntryStore> entryStoreProvider;

  private final Provider<MemoirMaterialIngest> ingestProvider;

  private final Provider<SocialCaptionClient> captionClientProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  /**
   * Parameter order here, in create and in newInstance must stay aligned, because all three pass
   * the eight values by position.
   */
  private PublishMaterialLibraryViewModel_Factory(Provider<Context> contextProvider,
      Provider<MemoirScreenshotCandidateStore> candidateStoreProvider,
      Provider<StyleSampleVerdictStore> verdictStoreProvider,
      Provider<StyleSampleScreenshotReader> screenshotReaderProvider,
      Provider<MemoirMaterialEntryStore> entryStoreProvider,
      Provider<MemoirMaterialIngest> ingestProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    // Stores the providers only; none is asked for a value until get() runs.
    this.contextProvider = contextProvider;
    this.candidateStoreProvider = candidateStoreProvider;
    this.verdictStoreProvider = verdictStoreProvider;
    this.screenshotReaderProvider = screenshotReaderProvider;
    this.entryStoreProvider = entryStoreProvider;
    this.ingestProvider = ingestProvider;
    this.captionClientProvider = captionClientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  /**
   * Called by the graph for each request. It builds a new view model every time, and the providers
   * decide whether dependencies are reused.
   */
  @Override
  public PublishMaterialLibraryViewModel get() {
    // Left-to-right evaluation asks contextProvider first and tokenStoreProvider last. For
    // example, if the fifth, entryStoreProvider, throws, then ingest, captionClient and tokenStore
    // are never requested and no view model is made.
    return newInstance(contextProvider.get(), candidateStoreProvider.get(), verdictStoreProvider.get(), screenshotReaderProvider.get(), entryStoreProvider.get(), ingestProvider.get(), captionClientProvider.get(), tokenStoreProvider.get());
  }

  public static PublishMaterialLibraryViewModel_Factory create(Provider<Context> contextProvider,
      Provider<MemoirScreenshotCandidateStore> candidateStoreProvider,
      Provider<StyleSampleVerdictStore> verdictStoreProvider,
      Provider<StyleSampleScreenshotReader> screenshotReaderProvider,
      Provider<MemoirMaterialEntryStore> entryStoreProvider,
      Provider<MemoirMaterialIngest> ingestProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    // Every call yields a separate factory over the given providers.
    return new PublishMaterialLibraryViewModel_Factory(contextProvider, candidateStoreProvider, verdictStoreProvider, screenshotReaderProvider, entryStoreProvider, ingestProvider, captionClientProvider, tokenStoreProvider);
  }

  public static PublishMaterialLibraryViewModel newInstance(Context context,
      MemoirScreenshotCandidateStore candidateStore, StyleSampleVerdictStore verdictStore,
      StyleSampleScreenshotReader screenshotReader, MemoirMaterialEntryStore entryStore,
      MemoirMaterialIngest ingest, SocialCaptionClient captionClient, AuthTokenStore tokenStore) {
    // Forwards the eight arguments unchanged and in order; each call makes a new view model.
    return new PublishMaterialLibraryViewModel(context, candidateStore, verdictStore, screenshotReader, entryStore, ingest, captionClient, tokenStore);
  }
}
