/*
 * Builds SocialDraftEntryViewModel instances for Dagger from 32 providers, one for each
 * constructor argument. A caller first gets the factory through create, which stores the providers
 * without resolving any of them. Each later get call asks every provider for its current value,
 * left to right, and hands the 32 results to newInstance, which calls the view model's
 * constructor. newInstance can also be called on its own with ready-made dependencies, skipping
 * the providers. The factory holds no state besides the providers, so one factory can serve any
 * number of get calls.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.socialpublish.delivery.SocialDeliverPasteboard;
import com.sysatra.feature.socialpublish.delivery.SocialDeliverRecordWriter;
import com.sysatra.feature.socialpublish.delivery.SocialPlatformDeliverRouter;
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore;
import com.sysatra.feature.socialpublish.service.ActivePersonaStore;
import com.sysatra.feature.socialpublish.service.ArticleDraftClient;
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore;
import com.sysatra.feature.socialpublish.service.CloudVisionUploadConsentStore;
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore;
import com.sysatra.feature.socialpublish.service.DraftWeatherPreferences;
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator;
import com.sysatra.feature.socialpublish.service.LongformCreditChargedStore;
import com.sysatra.feature.socialpublish.service.LongformDraftEditorPrefsStore;
import com.sysatra.feature.socialpublish.service.LongformDraftLifecycleBus;
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore;
import com.sysatra.feature.socialpublish.service.LongformGroupingExtractService;
import com.sysatra.feature.socialpublish.service.LongformVariantCacheStore;
import com.sysatra.feature.socialpublish.service.PublishContextService;
import com.sysatra.feature.socialpublish.service.SocialCaptionClient;
import com.sysatra.feature.socialpublish.service.SocialCaptionCopyPublishService;
import com.sysatra.feature.socialpublish.service.SocialCaptionService;
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler;
import com.sysatra.feature.socialpublish.service.SocialStyleLearningPromptStore;
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService;
import com.sysatra.feature.socialpublish.service.VisionUploadGate;
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService;
import com.sysatra.feature.socialpublish.service.place.PublishSessionPlaceStore;
import com.sysatra.feature.socialpublish.service.weather.ContextBundleBuilder;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Implements Dagger's Factory contract for SocialDraftEntryViewModel. The fields are final and set
 * once, so after construction the factory only reads them and never changes which providers it
 * uses.
 */
public final class SocialDraftEntryViewModel_Factory implements Factory<SocialDraftEntryViewModel> {
  /**
   * Each field holds a Provider rather than the dependency itself, so nothing is looked up until
   * get runs. This one feeds the first constructor argument.
   */
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SocialCaptionService> captionServiceProvider;

  private final Provider<SocialCaptionClient> captionClientProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  /**
   * Sixth argument. This provider and the next two (pasteboard and record writer) fill positions 6
   * to 8. The constructor parameters, the get call and newInstance must all keep them in that same
   * order.
   */
  private final Provider<SocialPlatformDeliverRouter> deliverRouterProvider;

  private final Provider<SocialDeliverPasteboard> pasteboardProvider;

  private final Provider<SocialDeliverRecordWriter> deliverRecordWriterProvider;

  /**
   * Ninth argument. The consent store and the vision upload gate (position 11) are separate
   * providers, so get resolves each of them on its own.
   */
  private final Provider<CloudVisionUploadConsentStore> visionConsentStoreProvider;

  private final Provider<SocialDraftContextAssembler> draftContextAssemblerProvider;

  private final Provider<VisionUploadGate> visionUploadGateProvider;

  /**
   * ActivePersonaStore is also requested by SocialPublishHubViewModel_Factory. Whether both view
   * models receive the same object depends on how the bound provider is scoped, not on this class.
   */
  private final Provider<ActivePersonaStore> activePersonaStoreProvider;

  private final Provider<CaptionGenerationHistoryStore> captionHistoryStoreProvider;

  private final Provider<SocialCaptionCopyPublishService> copyPublishServiceProvider;

  private final Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider;

  private final Provider<ContextBundleBuilder> contextBundleBuilderProvider;

  private final Provider<DraftWeatherPreferences> draftWeatherPreferencesProvider;

  private final Provider<PublishSessionPlaceStore> placeStoreProvider;

  private final Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider;

  private final Provider<PublishContextService> publishContextServiceProvider;

  /**
   * Positions 21 to 28 run from this grouping-extract provider through the lifecycle bus, in the
   * same order as the view model's constructor parameters.
   */
  private final Provider<LongformGroupingExtractService> groupingExtractServiceProvider;

  private final Provider<LongformDraftLocalBindingStore> localBindingStoreProvider;

  private final Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider;

  private final Provider<LongformCreditChargedStore> creditChargedStoreProvider;

  private final Provider<ArticleDraftClient> articleDraftClientProvider;

  private final Provider<LongformArticleOrchestrator> longformOrchestratorProvider;

  private final Provider<LongformVariantCacheStore> variantCacheStoreProvider;

  private final Provider<LongformDraftLifecycleBus> lifecycleBusProvider;

  private final Provider<MemoirGenerationStore> memoirStoreProvider;

  private final Provider<MemoryTimelineStore> memoirTimelineStoreProvider;

  /**
   * StyleProfileRebuildService is another dependency that the hub factory also requests, and the
   * same scoping point applies to it.
   */
  private final Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider;

  /**
   * Last, 32nd argument. Adding a dependency means adding a field, a constructor parameter, a
   * create parameter, a get argument and a newInstance parameter, all at the same position.
   */
  private final Provider<SocialStyleLearningPromptStore> styleLearningPromptStoreProvider;

  /**
   * Private, so create is the only way to obtain a factory. It stores the providers as given and
   * does no null checks, so a null provider only shows up when get dereferences it and throws
   * NullPointerException.
   */
  private SocialDraftEntryViewModel_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<SocialCaptionService> captionServiceProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<SocialPlatformDeliverRouter> deliverRouterProvider,
      Provider<SocialDeliverPasteboard> pasteboardProvider,
      Provider<SocialDeliverRecordWriter> deliverRecordWriterProvider,
      Provider<CloudVisionUploadConsentStore> visionConsentStoreProvider,
      Provider<SocialDraftContextAssembler> draftContextAssemblerProvider,
      Provider<VisionUploadGate> visionUploadGateProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<CaptionGenerationHistoryStore> captionHistoryStoreProvider,
      Provider<SocialCaptionCopyPublishService> copyPublishServiceProvider,
      Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider,
      Provider<ContextBundleBuilder> contextBundleBuilderProvider,
      Provider<DraftWeatherPreferences> draftWeatherPreferencesProvider,
      Provider<PublishSessionPlaceStore> placeStoreProvider,
      Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider,
      Provider<PublishContextService> publishContextServiceProvider,
      Provider<LongformGroupingExtractService> groupingExtractServiceProvider,
      Provider<LongformDraftLocalBindingStore> localBindingStoreProvider,
      Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider,
      Provider<LongformCreditChargedStore> creditChargedStoreProvider,
      Provider<ArticleDraftClient> articleDraftClientProvider,
      Provider<LongformArticleOrchestrator> longformOrchestratorProvider,
      Provider<LongformVariantCacheStore> variantCacheStoreProvider,
      Provider<LongformDraftLifecycleBus> lifecycleBusProvider,
      Provider<MemoirGenerationStore> memoirStoreProvider,
      Provider<MemoryTimelineStore> memoirTimelineStoreProvider,
      Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider,
      Provider<SocialStyleLearningPromptStore> styleLearningPromptStoreProvider) {
    // The order of these assignments has no effect. What matters is that each provider lands in
    // the field that get reads for the matching constructor position.
    this.databaseProvider = databaseProvider;
    this.captionServiceProvider = captionServiceProvider;
    this.captionClientProvider = captionClientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.deliverRouterProvider = deliverRouterProvider;
    this.pasteboardProvider = pasteboardProvider;
    this.deliverRecordWriterProvider = deliverRecordWriterProvider;
    this.visionConsentStoreProvider = visionConsentStoreProvider;
    this.draftContextAssemblerProvider = draftContextAssemblerProvider;
    this.visionUploadGateProvider = visionUploadGateProvider;
    this.activePersonaStoreProvider = activePersonaStoreProvider;
    this.captionHistoryStoreProvider = captionHistoryStoreProvider;
    this.copyPublishServiceProvider = copyPublishServiceProvider;
    this.currentSocialDraftStoreProvider = currentSocialDraftStoreProvider;
    this.contextBundleBuilderProvider = contextBundleBuilderProvider;
    this.draftWeatherPreferencesProvider = draftWeatherPreferencesProvider;
    this.placeStoreProvider = placeStoreProvider;
    this.nearbyPOISearchServiceProvider = nearbyPOISearchServiceProvider;
    this.publishContextServiceProvider = publishContextServiceProvider;
    this.groupingExtractServiceProvider = groupingExtractServiceProvider;
    this.localBindingStoreProvider = localBindingStoreProvider;
    this.editorPrefsStoreProvider = editorPrefsStoreProvider;
    this.creditChargedStoreProvider = creditChargedStoreProvider;
    this.articleDraftClientProvider = articleDraftClientProvider;
    this.longformOrchestratorProvider = longformOrchestratorProvider;
    this.variantCacheStoreProvider = variantCacheStoreProvider;
    this.lifecycleBusProvider = lifecycleBusProvider;
    this.memoirStoreProvider = memoirStoreProvider;
    this.memoirTimelineStoreProvider = memoirTimelineStoreProvider;
    this.styleProfileRebuildServiceProvider = styleProfileRebuildServiceProvider;
    this.styleLearningPromptStoreProvider = styleLearningPromptStoreProvider;
  }

  /**
   * Builds a new view model on every call and caches nothing here. Two calls therefore yield two
   * distinct SocialDraftEntryViewModel objects, even if some providers return shared dependencies.
   */
  @Override
  public SocialDraftEntryViewModel get() {
    // Java evaluates the 32 provider get calls left to right before newInstance runs. If, say, the
    // 10th provider throws, providers 11 to 32 are never asked and no view model is built.
    return newInstance(databaseProvider.get(), captionServiceProvider.get(), captionClientProvider.get(), tokenStoreProvider.get(), repositoryProvider.get(), deliverRouterProvider.get(), pasteboardProvider.get(), deliverRecordWriterProvider.get(), visionConsentStoreProvider.get(), draftContextAssemblerProvider.get(), visionUploadGateProvider.get(), activePersonaStoreProvider.get(), captionHistoryStoreProvider.get(), copyPublishServiceProvider.get(), currentSocialDraftStoreProvider.get(), contextBundleBuilderProvider.get(), draftWeatherPreferencesProvider.get(), placeStoreProvider.get(), nearbyPOISearchServiceProvider.get(), publishContextServiceProvider.get(), groupingExtractServiceProvider.get(), localBindingStoreProvider.get(), editorPrefsStoreProvider.get(), creditChargedStoreProvider.get(), articleDraftClientProvider.get(), longformOrchestratorProvider.get(), variantCacheStoreProvider.get(), lifecycleBusProvider.get(), memoirStoreProvider.get(), memoirTimelineStoreProvider.get(), styleProfileRebuildServiceProvider.get(), styleLearningPromptStoreProvider.get());
  }

  /**
   * Static entry point that wraps the providers in a new factory. It resolves none of them, so
   * creating the factory has no effect on the dependencies themselves.
   */
  public static SocialDraftEntryViewModel_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<SocialCaptionService> captionServiceProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<SysaTraRepository> repositoryProvider,
      Provider<SocialPlatformDeliverRouter> deliverRouterProvider,
      Provider<SocialDeliverPasteboard> pasteboardProvider,
      Provider<SocialDeliverRecordWriter> deliverRecordWriterProvider,
      Provider<CloudVisionUploadConsentStore> visionConsentStoreProvider,
      Provider<SocialDraftContextAssembler> draftContextAssemblerProvider,
      Provider<VisionUploadGate> visionUploadGateProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<CaptionGenerationHistoryStore> captionHistoryStoreProvider,
      Provider<SocialCaptionCopyPublishService> copyPublishServiceProvider,
      Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider,
      Provider<ContextBundleBuilder> contextBundleBuilderProvider,
      Provider<DraftWeatherPreferences> draftWeatherPreferencesProvider,
      Provider<PublishSessionPlaceStore> placeStoreProvider,
      Provider<NearbyPOISearchService> nearbyPOISearchServiceProvider,
      Provider<PublishContextService> publishContextServiceProvider,
      Provider<LongformGroupingExtractService> groupingExtractServiceProvider,
      Provider<LongformDraftLocalBindingStore> localBindingStoreProvider,
      Provider<LongformDraftEditorPrefsStore> editorPrefsStoreProvider,
      Provider<LongformCreditChargedStore> creditChargedStoreProvider,
      Provider<ArticleDraftClient> articleDraftClientProvider,
      Provider<LongformArticleOrchestrator> longformOrchestratorProvider,
      Provider<LongformVariantCacheStore> variantCacheStoreProvider,
      Provider<LongformDraftLifecycleBus> lifecycleBusProvider,
      Provider<MemoirGenerationStore> memoirStoreProvider,
      Provider<MemoryTimelineStore> memoirTimelineStoreProvider,
      Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider,
      Provider<SocialStyleLearningPromptStore> styleLearningPromptStoreProvider) {
    // Passes the providers through in the private constructor's parameter order. Each parameter
    // has a distinct Provider type and generic types are invariant, so a swapped pair is a type
    // error rather than silent miswiring.
    return new SocialDraftEntryViewModel_Factory(databaseProvider, captionServiceProvider, captionClientProvider, tokenStoreProvider, repositoryProvider, deliverRouterProvider, pasteboardProvider, deliverRecordWriterProvider, visionConsentStoreProvider, draftContextAssemblerProvider, visionUploadGateProvider, activePersonaStoreProvider, captionHistoryStoreProvider, copyPublishServiceProvider, currentSocialDraftStoreProvider, contextBundleBuilderProvider, draftWeatherPreferencesProvider, placeStoreProvider, nearbyPOISearchServiceProvider, publishContextServiceProvider, groupingExtractServiceProvider, localBindingStoreProvider, editorPrefsStoreProvider, creditChargedStoreProvider, articleDraftClientProvider, longformOrchestratorProvider, variantCacheStoreProvider, lifecycleBusProvider, memoirStoreProvider, memoirTimelineStoreProvider, styleProfileRebuildServiceProvider, styleLearningPromptStoreProvider);
  }

  /**
   * Builds the view model directly from already-resolved dependencies, bypassing every provider.
   * get also goes through here, so both paths use the same constructor call.
   */
  public static SocialDraftEntryViewModel newInstance(SysaTraDatabase database,
      SocialCaptionService captionService, SocialCaptionClient captionClient,
      AuthTokenStore tokenStore, SysaTraRepository repository,
      SocialPlatformDeliverRouter deliverRouter, SocialDeliverPasteboard pasteboard,
      SocialDeliverRecordWriter deliverRecordWriter,
      CloudVisionUploadConsentStore visionConsentStore,
      SocialDraftContextAssembler draftContextAssembler, VisionUploadGate visionUploadGate,
      ActivePersonaStore activePersonaStore, CaptionGenerationHistoryStore captionHistoryStore,
      SocialCaptionCopyPublishService copyPublishService,
      CurrentSocialDraftStore currentSocialDraftStore, ContextBundleBuilder contextBundleBuilder,
      DraftWeatherPreferences draftWeatherPreferences, PublishSessionPlaceStore placeStore,
      NearbyPOISearchService nearbyPOISearchService, PublishContextService publishContextService,
      LongformGroupingExtractService groupingExtractService,
      LongformDraftLocalBindingStore localBindingStore,
      LongformDraftEditorPrefsStore editorPrefsStore,
      LongformCreditChargedStore creditChargedStore, ArticleDraftClient articleDraftClient,
      LongformArticleOrchestrator longformOrchestrator,
      LongformVariantCacheStore variantCacheStore, LongformDraftLifecycleBus lifecycleBus,
      MemoirGenerationStore memoirStore, MemoryTimelineStore memoirTimelineStore,
      StyleProfileRebuildService styleProfileRebuildService,
      SocialStyleLearningPromptStore styleLearningPromptStore) {
    // The arguments map one-to-one onto the SocialDraftEntryViewModel constructor and must follow
    // its parameter list exactly. None is checked or transformed on the way.
    return new SocialDraftEntryViewModel(database, captionService, captionClient, tokenStore, repository, deliverRouter, pasteboard, deliverRecordWriter, visionConsentStore, draftContextAssembler, visionUploadGate, activePersonaStore, captionHistoryStore, copyPublishService, currentSocialDraftStore, contextBundleBuilder, draftWeatherPreferences, placeStore, nearbyPOISearchService, publishContextService, groupingExtractService, localBindingStore, editorPrefsStore, creditChargedStore, articleDraftClient, longformOrchestrator, variantCacheStore, lifecycleBus, memoirStore, memoirTimelineStore, styleProfileRebuildService, styleLearningPromptStore);
  }
}
