/*
 * Builds MemoirHubViewModel instances for dependency injection. create wraps twelve dependency
 * providers in a factory. Each get() call resolves every provider once and passes the results to
 * newInstance, which calls the ViewModel constructor. The providers are read at get() time, not
 * when the factory is built, so one factory can hand out new ViewModels whose dependencies are
 * whatever the providers return at that moment. newInstance can also be called directly with
 * ready-made dependencies, which skips the providers entirely.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.LibraryIndexStateStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PlaceCoverageStore;
import com.sysatra.feature.socialpublish.memoir.data.CharacterSketchStore;
import com.sysatra.feature.socialpublish.memoir.data.CityRepresentativeOverrideStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineRebuildScheduler;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore;
import com.sysatra.feature.socialpublish.memoir.service.CharacterSketchPlaceCategoryService;
import com.sysatra.feature.socialpublish.service.SocialCaptionClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Implements Dagger's Factory so the injection graph can use it as a source of MemoirHubViewModel.
 * It holds no ViewModel itself, and every get() builds a new one.
 */
public final class MemoirHubViewModel_Factory implements Factory<MemoirHubViewModel> {
  /**
   * Each field keeps a provider, not a resolved value, so resolving waits until get(). The fields
   * are final, so a factory's sources never change after create.
   */
  private final Provider<MemoryTimelineStore> storeProvider;

  private final Provider<CharacterSketchStore> sketchStoreProvider;

  private final Provider<MemoirGenerationStore> generationStoreProvider;

  private final Provider<CityRepresentativeOverrideStore> overrideStoreProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryIndexStateStore> indexStateStoreProvider;

  private final Provider<MemoryTimelineRebuildScheduler> rebuildSchedulerProvider;

  private final Provider<SocialCaptionClient> captionClientProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<CharacterSketchPlaceCategoryService> placeCategoryServiceProvider;

  /**
   * Private, so create is the only way to obtain a factory. It stores the providers as given and
   * calls none of them.
   */
  private MemoirHubViewModel_Factory(Provider<MemoryTimelineStore> storeProvider,
      Provider<CharacterSketchStore> sketchStoreProvider,
      Provider<MemoirGenerationStore> generationStoreProvider,
      Provider<CityRepresentativeOverrideStore> overrideStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<MemoryTimelineRebuildScheduler> rebuildSchedulerProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<SysaTraRepository> repositoryProvider, Provider<AuthTokenStore> tokenStoreProvider,
      Provider<CharacterSketchPlaceCategoryService> placeCategoryServiceProvider) {
    this.storeProvider = storeProvider;
    this.sketchStoreProvider = sketchStoreProvider;
    this.generationStoreProvider = generationStoreProvider;
    this.overrideStoreProvider = overrideStoreProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.indexStateStoreProvider = indexStateStoreProvider;
    this.rebuildSchedulerProvider = rebuildSchedulerProvider;
    this.captionClientProvider = captionClientProvider;
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.placeCategoryServiceProvider = placeCategoryServiceProvider;
  }

  @Override
  public MemoirHubViewModel get() {
    // Java evaluates arguments left to right, so the providers are resolved in declaration order,
    // storeProvider first and placeCategoryServiceProvider last. If one provider throws, the later
    // ones are not called and no ViewModel is built.
    return newInstance(storeProvider.get(), sketchStoreProvider.get(), generationStoreProvider.get(), overrideStoreProvider.get(), scanProgressStoreProvider.get(), placeCoverageStoreProvider.get(), indexStateStoreProvider.get(), rebuildSchedulerProvider.get(), captionClientProvider.get(), repositoryProvider.get(), tokenStoreProvider.get(), placeCategoryServiceProvider.get());
  }

  /**
   * Static entry point the injection graph uses to wire a factory. The arguments go straight to
   * the private constructor in the same order.
   */
  public static MemoirHubViewModel_Factory create(Provider<MemoryTimelineStore> storeProvider,
      Provider<CharacterSketchStore> sketchStoreProvider,
      Provider<MemoirGenerationStore> generationStoreProvider,
      Provider<CityRepresentativeOverrideStore> overrideStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<MemoryTimelineRebuildScheduler> rebuildSchedulerProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<SysaTraRepository> repositoryProvider, Provider<AuthTokenStore> tokenStoreProvider,
      Provider<CharacterSketchPlaceCategoryService> placeCategoryServiceProvider) {
    return new MemoirHubViewModel_Factory(storeProvider, sketchStoreProvider, generationStoreProvider, overrideStoreProvider, scanProgressStoreProvider, placeCoverageStoreProvider, indexStateStoreProvider, rebuildSchedulerProvider, captionClientProvider, repositoryProvider, tokenStoreProvider, placeCategoryServiceProvider);
  }

  /**
   * Argument order must match the MemoirHubViewModel constructor's parameter list. get() delegates
   * here, so direct calls and provider-based calls build the ViewModel the same way.
   */
  public static MemoirHubViewModel newInstance(MemoryTimelineStore store,
      CharacterSketchStore sketchStore, MemoirGenerationStore generationStore,
      CityRepresentativeOverrideStore overrideStore, LibraryScanProgressStore scanProgressStore,
      PlaceCoverageStore placeCoverageStore, LibraryIndexStateStore indexStateStore,
      MemoryTimelineRebuildScheduler rebuildScheduler, SocialCaptionClient captionClient,
      SysaTraRepository repository, AuthTokenStore tokenStore,
      CharacterSketchPlaceCategoryService placeCategoryService) {
    return new MemoirHubViewModel(store, sketchStore, generationStore, overrideStore, scanProgressStore, placeCoverageStore, indexStateStore, rebuildScheduler, captionClient, repository, tokenStore, placeCategoryService);
  }
}
