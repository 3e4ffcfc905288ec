/*
 * Builds SocialPublishTimelineViewModel from a scan coordinator, a recommendation service and a
 * style profile rebuild service, each held behind a Provider. create stores the three providers.
 * Each get call resolves all three and passes them to newInstance, which calls the view model's
 * constructor with them in that same order.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.feature.socialpublish.service.SocialPublishRecommendationService;
import com.sysatra.feature.socialpublish.service.SocialPublishScanCoordinator;
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SocialPublishTimelineViewModel_Factory implements Factory<SocialPublishTimelineViewModel> {
  // Providers are kept instead of resolved services, so each get call resolves them again
  // according to whatever scope their bindings have.
  private final Provider<SocialPublishScanCoordinator> scanCoordinatorProvider;

  private final Provider<SocialPublishRecommendationService> recommendationServiceProvider;

  private final Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider;

  private SocialPublishTimelineViewModel_Factory(
      Provider<SocialPublishScanCoordinator> scanCoordinatorProvider,
      Provider<SocialPublishRecommendationService> recommendationServiceProvider,
      Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider) {
    this.scanCoordinatorProvider = scanCoordinatorProvider;
    this.recommendationServiceProvider = recommendationServiceProvider;
    this.styleProfileRebuildServiceProvider = styleProfileRebuildServiceProvider;
  }

  // Resolves the providers in field order on every call, so each call constructs a new view model.
  // If any provider throws, the exception propagates and no instance is built.
  @Override
  public SocialPublishTimelineViewModel get() {
    return newInstance(scanCoordinatorProvider.get(), recommendationServiceProvider.get(), styleProfileRebuildServiceProvider.get());
  }

  // The constructor is private, so this is the only way to obtain a factory. The providers are
  // stored without null checks.
  public static SocialPublishTimelineViewModel_Factory create(
      Provider<SocialPublishScanCoordinator> scanCoordinatorProvider,
      Provider<SocialPublishRecommendationService> recommendationServiceProvider,
      Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider) {
    return new SocialPublishTimelineViewModel_Factory(scanCoordinatorProvider, recommendationServiceProvider, styleProfileRebuildServiceProvider);
  }

  // Builds the view model from services already in hand, without going through the providers. The
  // argument order must match the view model constructor.
  public static SocialPublishTimelineViewModel newInstance(
      SocialPublishScanCoordinator scanCoordinator,
      SocialPublishRecommendationService recommendationService,
      StyleProfileRebuildService styleProfileRebuildService) {
    return new SocialPublishTimelineViewModel(scanCoordinator, recommendationService, styleProfileRebuildService);
  }
}
