/*
 * Builds SocialPublishHubViewModel from four providers: the recommendation service, the
 * style-profile rebuild service, the active persona store and the database. create stores them
 * unresolved, and each get call resolves all four in that order and passes them to newInstance,
 * which calls the constructor. newInstance can also be called directly with ready dependencies.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.socialpublish.service.ActivePersonaStore;
import com.sysatra.feature.socialpublish.service.SocialPublishRecommendationService;
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialPublishHubViewModel_Factory implements Factory<SocialPublishHubViewModel> {
  private final Provider<SocialPublishRecommendationService> recommendationServiceProvider;

  private final Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider;

  private final Provider<ActivePersonaStore> activePersonaStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Private, so create is the only way in. The database comes last here, while
   * SocialDraftEntryViewModel_Factory takes it first, because each factory follows its own view
   * model's constructor order.
   */
  private SocialPublishHubViewModel_Factory(
      Provider<SocialPublishRecommendationService> recommendationServiceProvider,
      Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    this.recommendationServiceProvider = recommendationServiceProvider;
    this.styleProfileRebuildServiceProvider = styleProfileRebuildServiceProvider;
    this.activePersonaStoreProvider = activePersonaStoreProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SocialPublishHubViewModel get() {
    // The arguments are evaluated left to right, so if the recommendation provider throws, the
    // other three are never asked and no hub view model is created.
    return newInstance(recommendationServiceProvider.get(), styleProfileRebuildServiceProvider.get(), activePersonaStoreProvider.get(), databaseProvider.get());
  }

  public static SocialPublishHubViewModel_Factory create(
      Provider<SocialPublishRecommendationService> recommendationServiceProvider,
      Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<SysaTraDatabase> databaseProvider) {
    return new SocialPublishHubViewModel_Factory(recommendationServiceProvider, styleProfileRebuildServiceProvider, activePersonaStoreProvider, databaseProvider);
  }

  public static SocialPublishHubViewModel newInstance(
      SocialPublishRecommendationService recommendationService,
      StyleProfileRebuildService styleProfileRebuildService,
      ActivePersonaStore activePersonaStore, SysaTraDatabase database) {
    // A new hub view model is returned on every call. Whether the database or style service object
    // is shared with other view models depends on their providers' scoping.
    return new SocialPublishHubViewModel(recommendationService, styleProfileRebuildService, activePersonaStore, database);
  }
}
