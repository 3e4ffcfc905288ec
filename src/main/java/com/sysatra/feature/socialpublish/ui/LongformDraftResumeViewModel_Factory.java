/*
 * Builds LongformDraftResumeViewModel for Dagger from ten dependency providers. create() captures
 * the providers. Each get() resolves all ten and passes them, in a fixed order, to newInstance(),
 * which runs the ViewModel constructor, so every call yields a new ViewModel. newInstance() also
 * accepts ready objects directly, with no providers involved. The factory keeps no state beyond
 * the provider fields.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.socialpublish.service.ArticleDraftClient;
import com.sysatra.feature.socialpublish.service.LocalArticleDraftClient;
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator;
import com.sysatra.feature.socialpublish.service.LongformCreditChargedStore;
import com.sysatra.feature.socialpublish.service.LongformDraftLifecycleBus;
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore;
import com.sysatra.feature.socialpublish.service.LongformHistoryResumeBuilder;
import com.sysatra.feature.socialpublish.service.LongformVariantCacheStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Stores providers, not values, so nothing is resolved until get(); whether two ViewModels built
 * here share an object depends on each provider's scoping.
 */
public final class LongformDraftResumeViewModel_Factory implements Factory<LongformDraftResumeViewModel> {
  private final Provider<ArticleDraftClient> clientProvider;

  /**
   * Kept separate from clientProvider; the two draft clients are resolved independently and reach
   * the constructor as separate arguments.
   */
  private final Provider<LocalArticleDraftClient> localDraftClientProvider;

  private final Provider<LongformArticleOrchestrator> orchestratorProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<LongformVariantCacheStore> variantCacheStoreProvider;

  private final Provider<LongformCreditChargedStore> creditChargedStoreProvider;

  private final Provider<LongformHistoryResumeBuilder> resumeBuilderProvider;

  private final Provider<LongformDraftLocalBindingStore> localBindingStoreProvider;

  private final Provider<LongformDraftLifecycleBus> lifecycleBusProvider;

  /**
   * Private, so instances come only through create(); the providers are stored without null
   * checks, so a null provider shows up as a NullPointerException at the first get().
   */
  private LongformDraftResumeViewModel_Factory(Provider<ArticleDraftClient> clientProvider,
      Provider<LocalArticleDraftClient> localDraftClientProvider,
      Provider<LongformArticleOrchestrator> orchestratorProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<LongformVariantCacheStore> variantCacheStoreProvider,
      Provider<LongformCreditChargedStore> creditChargedStoreProvider,
      Provider<LongformHistoryResumeBuilder> resumeBuilderProvider,
      Provider<LongformDraftLocalBindingStore> localBindingStoreProvider,
      Provider<LongformDraftLifecycleBus> lifecycleBusProvider) {
    this.clientProvider = clientProvider;
    this.localDraftClientProvider = localDraftClientProvider;
    this.orchestratorProvider = orchestratorProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.variantCacheStoreProvider = variantCacheStoreProvider;
    this.creditChargedStoreProvider = creditChargedStoreProvider;
    this.resumeBuilderProvider = resumeBuilderProvider;
    this.localBindingStoreProvider = localBindingStoreProvider;
    this.lifecycleBusProvider = lifecycleBusProvider;
  }

  /**
   * Runs the constructor on every call, so callers get a new ViewModel each time.
   */
  @Override
  public LongformDraftResumeViewModel get() {
    // Arguments are evaluated left to right, so clientProvider is asked first and
    // lifecycleBusProvider last; a provider that throws stops the call before the later ones run.
    return newInstance(clientProvider.get(), localDraftClientProvider.get(), orchestratorProvider.get(), tokenStoreProvider.get(), repositoryProvider.get(), variantCacheStoreProvider.get(), creditChargedStoreProvider.get(), resumeBuilderProvider.get(), localBindingStoreProvider.get(), lifecycleBusProvider.get());
  }

  /**
   * Only wraps the providers; none of them is resolved here.
   */
  public static LongformDraftResumeViewModel_Factory create(
      Provider<ArticleDraftClient> clientProvider,
      Provider<LocalArticleDraftClient> localDraftClientProvider,
      Provider<LongformArticleOrchestrator> orchestratorProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<LongformVariantCacheStore> variantCacheStoreProvider,
      Provider<LongformCreditChargedStore> creditChargedStoreProvider,
      Provider<LongformHistoryResumeBuilder> resumeBuilderProvider,
      Provider<LongformDraftLocalBindingStore> localBindingStoreProvider,
      Provider<LongformDraftLifecycleBus> lifecycleBusProvider) {
    return new LongformDraftResumeViewModel_Factory(clientProvider, localDraftClientProvider, orchestratorProvider, tokenStoreProvider, repositoryProvider, variantCacheStoreProvider, creditChargedStoreProvider, resumeBuilderProvider, localBindingStoreProvider, lifecycleBusProvider);
  }

  /**
   * Takes resolved dependencies, so the ViewModel can be built without Dagger from objects made by
   * hand.
   */
  public static LongformDraftResumeViewModel newInstance(ArticleDraftClient client,
      LocalArticleDraftClient localDraftClient, LongformArticleOrchestrator orchestrator,
      AuthTokenStore tokenStore, SysaTraRepository repository,
      LongformVariantCacheStore variantCacheStore, LongformCreditChargedStore creditChargedStore,
      LongformHistoryResumeBuilder resumeBuilder,
      LongformDraftLocalBindingStore localBindingStore, LongformDraftLifecycleBus lifecycleBus) {
    // Passed by position, so this order must match the constructor's parameters; a new dependency
    // has to be added to the fields, constructor, create(), get() and this call in step.
    return new LongformDraftResumeViewModel(client, localDraftClient, orchestrator, tokenStore, repository, variantCacheStore, creditChargedStore, resumeBuilder, localBindingStore, lifecycleBus);
  }
}
