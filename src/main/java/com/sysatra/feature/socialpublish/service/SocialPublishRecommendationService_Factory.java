/*
 * Supplies SocialPublishRecommendationService objects from the database and a
 * LibraryIndexBatchEventBus, both resolved lazily in get. Instances of this service type are
 * consumed by the scan coordinator and the draft context assembler factories in this package.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.LibraryIndexBatchEventBus;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialPublishRecommendationService_Factory implements Factory<SocialPublishRecommendationService> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<LibraryIndexBatchEventBus> eventBusProvider;

  private SocialPublishRecommendationService_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider) {
    this.databaseProvider = databaseProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public SocialPublishRecommendationService get() {
    // The database is resolved before the event bus. Each call constructs a new service.
    return newInstance(databaseProvider.get(), eventBusProvider.get());
  }

  public static SocialPublishRecommendationService_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider) {
    return new SocialPublishRecommendationService_Factory(databaseProvider, eventBusProvider);
  }

  public static SocialPublishRecommendationService newInstance(SysaTraDatabase database,
      LibraryIndexBatchEventBus eventBus) {
    // Callers that already hold a database and event bus can build the service here without
    // providers.
    return new SocialPublishRecommendationService(database, eventBus);
  }
}
