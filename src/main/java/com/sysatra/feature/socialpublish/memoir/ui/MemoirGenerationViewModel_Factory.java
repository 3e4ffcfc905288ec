/*
 * Supplies MemoirGenerationViewModel objects to Dagger from eleven providers. They cover the
 * timeline, override, generation and essay prefs stores, the job recovery store, the longform
 * orchestrator, the self-presence resolver, a caption client, the repository, an auth token store
 * and a network monitor. create stores the providers, get resolves every one on each call and
 * passes them to newInstance, and newInstance calls the constructor with the eleven values in the
 * same order.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.socialpublish.memoir.data.CityRepresentativeOverrideStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoirEssayPrefsStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore;
import com.sysatra.feature.socialpublish.memoir.service.MemoirLongformOrchestrator;
import com.sysatra.feature.socialpublish.memoir.service.MemoirSelfPresenceResolver;
import com.sysatra.feature.socialpublish.service.LongformJobRecoveryStore;
import com.sysatra.feature.socialpublish.service.SocialCaptionClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirGenerationViewModel_Factory implements Factory<MemoirGenerationViewModel> {
  private final Provider<MemoryTimelineStore> timelineStoreProvider;

  private final Provider<CityRepresentativeOverrideStore> overrideStoreProvider;

  private final Provider<MemoirGenerationStore> generationStoreProvider;

  private final Provider<MemoirEssayPrefsStore> essayPrefsProvider;

  /**
   * The orchestrator this view model receives also takes a LongformJobRecoveryStore. Whether the
   * view model and its orchestrator hold the same store depends on the store's binding, not on
   * this factory.
   */
  private final Provider<LongformJobRecoveryStore> recoveryStoreProvider;

  /**
   * Its value is a MemoirLongformOrchestrator, whose constructor also takes a caption client and a
   * recovery store. This factory requests both of those directly as well.
   */
  private final Provider<MemoirLongformOrchestrator> orchestratorProvider;

  private final Provider<MemoirSelfPresenceResolver> selfPresenceResolverProvider;

  private final Provider<SocialCaptionClient> captionClientProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * Private, so create is the only way to obtain a factory. The parameter order here is also the
   * order in which get later resolves the providers.
   */
  private MemoirGenerationViewModel_Factory(Provider<MemoryTimelineStore> timelineStoreProvider,
      Provider<CityRepresentativeOverrideStore> overrideStoreProvider,
      Provider<MemoirGenerationStore> generationStoreProvider,
      Provider<MemoirEssayPrefsStore> essayPrefsProvider,
      Provider<LongformJobRecoveryStore> recoveryStoreProvider,
      Provider<MemoirLongformOrchestrator> orchestratorProvider,
      Provider<MemoirSelfPresenceResolver> selfPresenceResolverProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<SysaTraRepository> repositoryProvider, Provider<AuthTokenStore> tokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    this.timelineStoreProvider = timelineStoreProvider;
    this.overrideStoreProvider = overrideStoreProvider;
    this.generationStoreProvider = generationStoreProvider;
    this.essayPrefsProvider = essayPrefsProvider;
    this.recoveryStoreProvider = recoveryStoreProvider;
    this.orchestratorProvider = orchestratorProvider;
    this.selfPresenceResolverProvider = selfPresenceResolverProvider;
    this.captionClientProvider = captionClientProvider;
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public MemoirGenerationViewModel get() {
    // Arguments are evaluated left to right, so the timeline store is resolved first and the
    // network monitor last. If one provider throws, the later ones are not called and no view
    // model is built.
    return newInstance(timelineStoreProvider.get(), overrideStoreProvider.get(), generationStoreProvider.get(), essayPrefsProvider.get(), recoveryStoreProvider.get(), orchestratorProvider.get(), selfPresenceResolverProvider.get(), captionClientProvider.get(), repositoryProvider.get(), tokenStoreProvider.get(), networkMonitorProvider.get());
  }

  public static MemoirGenerationViewModel_Factory create(
      Provider<MemoryTimelineStore> timelineStoreProvider,
      Provider<CityRepresentativeOverrideStore> overrideStoreProvider,
      Provider<MemoirGenerationStore> generationStoreProvider,
      Provider<MemoirEssayPrefsStore> essayPrefsProvider,
      Provider<LongformJobRecoveryStore> recoveryStoreProvider,
      Provider<MemoirLongformOrchestrator> orchestratorProvider,
      Provider<MemoirSelfPresenceResolver> selfPresenceResolverProvider,
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<SysaTraRepository> repositoryProvider, Provider<AuthTokenStore> tokenStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    return new MemoirGenerationViewModel_Factory(timelineStoreProvider, overrideStoreProvider, generationStoreProvider, essayPrefsProvider, recoveryStoreProvider, orchestratorProvider, selfPresenceResolverProvider, captionClientProvider, repositoryProvider, tokenStoreProvider, networkMonitorProvider);
  }

  /**
   * All eleven parameters have distinct types, so a misordered call fails to compile. A dependency
   * added to the view model constructor must also be added here, to the fields, to the private
   * constructor, to create and to get.
   */
  public static MemoirGenerationViewModel newInstance(MemoryTimelineStore timelineStore,
      CityRepresentativeOverrideStore overrideStore, MemoirGenerationStore generationStore,
      MemoirEssayPrefsStore essayPrefsStore, LongformJobRecoveryStore recoveryStore,
      MemoirLongformOrchestrator orchestrator, MemoirSelfPresenceResolver selfPresenceResolver,
      SocialCaptionClient captionClient, SysaTraRepository repository, AuthTokenStore tokenStore,
      NetworkMonitor networkMonitor) {
    // No view model is cached, so each call, whether through get or made directly, yields a new
    // instance.
    return new MemoirGenerationViewModel(timelineStore, overrideStore, generationStore, essayPrefsStore, recoveryStore, orchestrator, selfPresenceResolver, captionClient, repository, tokenStore, networkMonitor);
  }
}
