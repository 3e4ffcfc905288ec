/*
 * Builds PublishHistoryTabViewModel instances from eleven injected dependencies. create stores the
 * eleven providers in a new factory without resolving them. Every get() call then asks each
 * provider once, in constructor order, and hands the results to newInstance, which calls the view
 * model constructor. Callers can also use newInstance directly with concrete stores and clients,
 * bypassing the providers.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore;
import com.sysatra.feature.socialpublish.service.ArticleDraftClient;
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore;
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumeBuilder;
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore;
import com.sysatra.feature.socialpublish.service.LongformCreditChargedStore;
import com.sysatra.feature.socialpublish.service.LongformDraftLifecycleBus;
import com.sysatra.feature.socialpublish.service.LongformLocalDraftStore;
import com.sysatra.feature.socialpublish.service.PublishHistoryLongformStore;
import com.sysatra.feature.socialpublish.service.PublishTabCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PublishHistoryTabViewModel_Factory implements Factory<PublishHistoryTabViewModel> {
  /**
   * Each field holds a provider, not the dependency itself. The stores, clients, bus and
   * coordinator are resolved on each get() call, not when the factory is made.
   */
  private final Provider<CaptionGenerationHistoryStore> historyStoreProvider;

  private final Provider<PublishHistoryLongformStore> longformStoreProvider;

  private final Provider<PublishTabCoordinator> publishTabCoordinatorProvider;

  private final Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider;

  private final Provider<CaptionPublishHistoryResumeBuilder> resumeBuilderProvider;

  private final Provider<ArticleDraftClient> articleDraftClientProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<LongformDraftLifecycleBus> lifecycleBusProvider;

  private final Provider<LongformCreditChargedStore> creditChargedStoreProvider;

  private final Provider<MemoirGenerationStore> memoirGenerationStoreProvider;

  private final Provider<LongformLocalDraftStore> localDraftStoreProvider;

  /**
   * Private, so instances come only from create. The parameter list here, in create and in
   * newInstance must keep the same order, because every call site passes the values by position.
   */
  private PublishHistoryTabViewModel_Factory(
      Provider<CaptionGenerationHistoryStore> historyStoreProvider,
      Provider<PublishHistoryLongformStore> longformStoreProvider,
      Provider<PublishTabCoordinator> publishTabCoordinatorProvider,
      Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider,
      Provider<CaptionPublishHistoryResumeBuilder> resumeBuilderProvider,
      Provider<ArticleDraftClient> articleDraftClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<LongformDraftLifecycleBus> lifecycleBusProvider,
      Provider<LongformCreditChargedStore> creditChargedStoreProvider,
      Provider<MemoirGenerationStore> memoirGenerationStoreProvider,
      Provider<LongformLocalDraftStore> localDraftStoreProvider) {
    // Assignments only; no provider is queried while the factory is being built.
    this.historyStoreProvider = historyStoreProvider;
    this.longformStoreProvider = longformStoreProvider;
    this.publishTabCoordinatorProvider = publishTabCoordinatorProvider;
    this.currentSocialDraftStoreProvider = currentSocialDraftStoreProvider;
    this.resumeBuilderProvider = resumeBuilderProvider;
    this.articleDraftClientProvider = articleDraftClientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.lifecycleBusProvider = lifecycleBusProvider;
    this.creditChargedStoreProvider = creditChargedStoreProvider;
    this.memoirGenerationStoreProvider = memoirGenerationStoreProvider;
    this.localDraftStoreProvider = localDraftStoreProvider;
  }

  /**
   * The graph calls this each time a PublishHistoryTabViewModel is requested, and each call makes
   * a new view model.
   */
  @Override
  public PublishHistoryTabViewModel get() {
    // Arguments are evaluated left to right, so historyStoreProvider is asked first and
    // localDraftStoreProvider last. A provider that throws stops construction before the view
    // model constructor runs and before any later provider is asked. For example, if the sixth,
    // articleDraftClientProvider, throws, the token store, lifecycle bus, credit store, memoir
    // store and local draft store are never requested.
    return newInstance(historyStoreProvider.get(), longformStoreProvider.get(), publishTabCoordinatorProvider.get(), currentSocialDraftStoreProvider.get(), resumeBuilderProvider.get(), articleDraftClientProvider.get(), tokenStoreProvider.get(), lifecycleBusProvider.get(), creditChargedStoreProvider.get(), memoirGenerationStoreProvider.get(), localDraftStoreProvider.get());
  }

  public static PublishHistoryTabViewModel_Factory create(
      Provider<CaptionGenerationHistoryStore> historyStoreProvider,
      Provider<PublishHistoryLongformStore> longformStoreProvider,
      Provider<PublishTabCoordinator> publishTabCoordinatorProvider,
      Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider,
      Provider<CaptionPublishHistoryResumeBuilder> resumeBuilderProvider,
      Provider<ArticleDraftClient> articleDraftClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<LongformDraftLifecycleBus> lifecycleBusProvider,
      Provider<LongformCreditChargedStore> creditChargedStoreProvider,
      Provider<MemoirGenerationStore> memoirGenerationStoreProvider,
      Provider<LongformLocalDraftStore> localDraftStoreProvider) {
    // Returns a new factory on every call, with no cached instance; only the key factories, which
    // hold no providers, share one.
    return new PublishHistoryTabViewModel_Factory(historyStoreProvider, longformStoreProvider, publishTabCoordinatorProvider, currentSocialDraftStoreProvider, resumeBuilderProvider, articleDraftClientProvider, tokenStoreProvider, lifecycleBusProvider, creditChargedStoreProvider, memoirGenerationStoreProvider, localDraftStoreProvider);
  }

  public static PublishHistoryTabViewModel newInstance(
      CaptionGenerationHistoryStore historyStore, PublishHistoryLongformStore longformStore,
      PublishTabCoordinator publishTabCoordinator,
      CurrentSocialDraftStore currentSocialDraftStore,
      CaptionPublishHistoryResumeBuilder resumeBuilder, ArticleDraftClient articleDraftClient,
      AuthTokenStore tokenStore, LongformDraftLifecycleBus lifecycleBus,
      LongformCreditChargedStore creditChargedStore,
      MemoirGenerationStore memoirGenerationStore, LongformLocalDraftStore localDraftStore) {
    // Passes the eleven values through unchanged and in the same order; nothing here inspects or
    // converts them.
    return new PublishHistoryTabViewModel(historyStore, longformStore, publishTabCoordinator, currentSocialDraftStore, resumeBuilder, articleDraftClient, tokenStore, lifecycleBus, creditChargedStore, memoirGenerationStore, localDraftStore);
  }
}
