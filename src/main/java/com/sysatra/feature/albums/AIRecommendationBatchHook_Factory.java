/*
 * Builds an AIRecommendationBatchHook from an AIRecommendationRebuildScheduler and a
 * LibraryScanProgressStore. get() pulls both from their providers, scheduler first, and hands them
 * to newInstance, which only calls the constructor. Callers that already hold both objects can use
 * newInstance directly.
 */
package com.sysatra.feature.albums;

import com.sysatra.feature.common.LibraryScanProgressStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AIRecommendationBatchHook_Factory implements Factory<AIRecommendationBatchHook> {
  private final Provider<AIRecommendationRebuildScheduler> schedulerProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private AIRecommendationBatchHook_Factory(
      Provider<AIRecommendationRebuildScheduler> schedulerProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider) {
    this.schedulerProvider = schedulerProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
  }

  @Override
  public AIRecommendationBatchHook get() {
    // A new hook is built on every call; whether its scheduler and scan progress store are shared
    // with other objects depends on their providers.
    return newInstance(schedulerProvider.get(), scanProgressStoreProvider.get());
  }

  public static AIRecommendationBatchHook_Factory create(
      Provider<AIRecommendationRebuildScheduler> schedulerProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider) {
    return new AIRecommendationBatchHook_Factory(schedulerProvider, scanProgressStoreProvider);
  }

  public static AIRecommendationBatchHook newInstance(
      AIRecommendationRebuildScheduler scheduler, LibraryScanProgressStore scanProgressStore) {
    return new AIRecommendationBatchHook(scheduler, scanProgressStore);
  }
}
