/*
 * Builds LongformArticleEntryViewModel instances for Dagger from eleven dependency providers.
 * create() captures the providers once. Each get() then asks every provider for a value and hands
 * the eleven results, in a fixed order, to newInstance(), which calls the ViewModel constructor.
 * newInstance() can also be called directly with ready-made objects, skipping the providers
 * entirely. The factory keeps no other state, so it can serve any number of get() calls.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.socialpublish.service.ArticleDraftClient;
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator;
import com.sysatra.feature.socialpublish.service.LongformCreditChargedStore;
import com.sysatra.feature.socialpublish.service.LongformDraftEditorPrefsStore;
import com.sysatra.feature.socialpublish.service.LongformDraftLifecycleBus;
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore;
import com.sysatra.feature.socialpublish.service.LongformVariantCacheStore;
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Holds providers rather than values, so no dependency is resolved until get() runs; whether
 * repeated get() calls share a dependency object depends on how each provider is scoped, not on
 * this class.
 */
public final class LongformArticleEntryViewModel_Factory implements Factory<LongformArticleEntryViewModel> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<ArticleDraftClient> articleDraftClientProvider;

  private final Provider<LongformArticleOrchestrator> orchestratorProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider;

  private final Provider<LongformVariantCacheStore> variantCacheStoreProvider;

  private final Provider<LongformCreditChargedStore> creditChargedStoreProvider;

  private final Provider<LongformDraftLocalBindingStore> localBindingStoreProvider;

  private final Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider;

  private final Provider<LongformDraftLifecycleBus> lifecycleBusProvider;

  /**
   * Private, so instances come only through create(); the providers are stored without null
   * checks, so a null provider surfaces as a NullPointerException on the first get(), not here.
   */
  private LongformArticleEntryViewModel_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<ArticleDraftClient> articleDraftClientProvider,
      Provider<LongformArticleOrchestrator> orchestratorProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider,
      Provider<LongformVariantCacheStore> variantCacheStoreProvider,
      Provider<LongformCreditChargedStore> creditChargedStoreProvider,
      Provider<LongformDraftLocalBindingStore> localBindingStoreProvider,
      Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider,
      Provider<LongformDraftLifecycleBus> lifecycleBusProvider) {
    this.databaseProvider = databaseProvider;
    this.articleDraftClientProvider = articleDraftClientProvider;
    this.orchestratorProvider = orchestratorProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.nearbyPOISearchServiceProvider = nearbyPOISearchServiceProvider;
    this.variantCacheStoreProvider = variantCacheStoreProvider;
    this.creditChargedStoreProvider = creditChargedStoreProvider;
    this.localBindingStoreProvider = localBindingStoreProvider;
    this.editorPrefsStoreProvider = editorPrefsStoreProvider;
    this.lifecycleBusProvider = lifecycleBusProvider;
  }

  /**
   * Returns a new ViewModel on every call, since newInstance() always runs the constructor.
   */
  @Override
  public LongformArticleEntryViewModel get() {
    // Java evaluates these arguments left to right, so the database provider is asked first and
    // the lifecycle bus provider last; if any provider throws, the later ones are never asked and
    // no ViewModel is built.
    return newInstance(databaseProvider.get(), articleDraftClientProvider.get(), orchestratorProvider.get(), tokenStoreProvider.get(), repositoryProvider.get(), nearbyPOISearchServiceProvider.get(), variantCacheStoreProvider.get(), creditChargedStoreProvider.get(), localBindingStoreProvider.get(), editorPrefsStoreProvider.get(), lifecycleBusProvider.get());
  }

  /**
   * Static entry point used to wire the factory; it only wraps the providers and resolves none of
   * them.
   */
  public static LongformArticleEntryViewModel_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<ArticleDraftClient> articleDraftClientProvider,
      Provider<LongformArticleOrchestrator> orchestratorProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider,
      Provider<LongformVariantCacheStore> variantCacheStoreProvider,
      Provider<LongformCreditChargedStore> creditChargedStoreProvider,
      Provider<LongformDraftLocalBindingStore> localBindingStoreProvider,
      Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider,
      Provider<LongformDraftLifecycleBus> lifecycleBusProvider) {
    return new LongformArticleEntryViewModel_Factory(databaseProvider, articleDraftClientProvider, orchestratorProvider, tokenStoreProvider, repositoryProvider, nearbyPOISearchServiceProvider, variantCacheStoreProvider, creditChargedStoreProvider, localBindingStoreProvider, editorPrefsStoreProvider, lifecycleBusProvider);
  }

  /**
   * Takes resolved dependencies instead of providers, which lets callers build the ViewModel
   * without Dagger from objects made by hand.
   */
  public static LongformArticleEntryViewModel newInstance(SysaTraDatabase database,
      ArticleDraftClient articleDraftClient, LongformArticleOrchestrator orchestrator,
      AuthTokenStore tokenStore, SysaTraRepository repository,
      NearbyPOISearchService nearbyPOISearchService, LongformVariantCacheStore variantCacheStore,
      LongformCreditChargedStore creditChargedStore,
      LongformDraftLocalBindingStore localBindingStore,
      LongformDraftEditorPrefsStore editorPrefsStore, LongformDraftLifecycleBus lifecycleBus) {
    // Arguments reach the constructor by position, so this order must match its parameter list;
    // adding a dependency means updating the fields, constructor, create(), get() and this call
    // together.
    return new LongformArticleEntryViewModel(database, articleDraftClient, orchestrator, tokenStore, repository, nearbyPOISearchService, variantCacheStore, creditChargedStore, localBindingStore, editorPrefsStore, lifecycleBus);
  }
}
