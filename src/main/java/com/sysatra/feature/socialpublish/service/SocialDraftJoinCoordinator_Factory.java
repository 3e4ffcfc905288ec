/*
 * Supplies SocialDraftJoinCoordinator objects from a database, a caption generation history store
 * and a current social draft store. create keeps the three providers. get resolves them in that
 * order and passes them to newInstance, which calls the coordinator constructor.
 * SocialDraftPublishTabLauncher_Factory in this package takes a provider of this coordinator type.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialDraftJoinCoordinator_Factory implements Factory<SocialDraftJoinCoordinator> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<CaptionGenerationHistoryStore> historyStoreProvider;

  private final Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider;

  private SocialDraftJoinCoordinator_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<CaptionGenerationHistoryStore> historyStoreProvider,
      Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider) {
    this.databaseProvider = databaseProvider;
    this.historyStoreProvider = historyStoreProvider;
    this.currentSocialDraftStoreProvider = currentSocialDraftStoreProvider;
  }

  @Override
  public SocialDraftJoinCoordinator get() {
    // Each call resolves all three providers again and builds a new coordinator. Whether the
    // database or stores are shared instances depends on the providers, not on this factory.
    return newInstance(databaseProvider.get(), historyStoreProvider.get(), currentSocialDraftStoreProvider.get());
  }

  public static SocialDraftJoinCoordinator_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<CaptionGenerationHistoryStore> historyStoreProvider,
      Provider<CurrentSocialDraftStore> currentSocialDraftStoreProvider) {
    return new SocialDraftJoinCoordinator_Factory(databaseProvider, historyStoreProvider, currentSocialDraftStoreProvider);
  }

  public static SocialDraftJoinCoordinator newInstance(SysaTraDatabase database,
      CaptionGenerationHistoryStore historyStore, CurrentSocialDraftStore currentSocialDraftStore) {
    // The parameter order (database, history store, current draft store) must match the
    // coordinator constructor.
    return new SocialDraftJoinCoordinator(database, historyStore, currentSocialDraftStore);
  }
}
