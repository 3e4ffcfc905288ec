/*
 * Builds LibraryIndexClusterFlushDriver instances for Dagger from six providers. create only
 * stores the providers and resolves none of them. Each later get() call resolves all six and
 * passes them through newInstance to the driver's constructor. The LibraryIndexService factory in
 * this package takes a provider of this driver as one of its inputs, so building a service also
 * goes through here.
 */
package com.sysatra.app.indexing;

import com.sysatra.core.datastore.LibraryIndexBatchEventBus;
import com.sysatra.feature.timeline.GeocodingQueue;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * The factory holds providers rather than instances, so making it creates none of the driver's
 * dependencies. Whether successive drivers share, for example, one coordinator or event bus
 * depends on how each provider is scoped.
 */
public final class LibraryIndexClusterFlushDriver_Factory implements Factory<LibraryIndexClusterFlushDriver> {
  private final Provider<LibraryIndexClusterCoordinator> clusterCoordinatorProvider;

  private final Provider<LibraryIndexBatchEventBus> eventBusProvider;

  private final Provider<LibraryIndexThermalPolicy> thermalPolicyProvider;

  private final Provider<IndexBatchPostClusterPipeline> postClusterPipelineProvider;

  private final Provider<GeocodingQueue> geocodingQueueProvider;

  private final Provider<LibraryEnhancementSlot> enhancementSlotProvider;

  /**
   * Private, so create is the only way to build the factory; the body just keeps the six
   * providers.
   */
  private LibraryIndexClusterFlushDriver_Factory(
      Provider<LibraryIndexClusterCoordinator> clusterCoordinatorProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider,
      Provider<LibraryIndexThermalPolicy> thermalPolicyProvider,
      Provider<IndexBatchPostClusterPipeline> postClusterPipelineProvider,
      Provider<GeocodingQueue> geocodingQueueProvider,
      Provider<LibraryEnhancementSlot> enhancementSlotProvider) {
    this.clusterCoordinatorProvider = clusterCoordinatorProvider;
    this.eventBusProvider = eventBusProvider;
    this.thermalPolicyProvider = thermalPolicyProvider;
    this.postClusterPipelineProvider = postClusterPipelineProvider;
    this.geocodingQueueProvider = geocodingQueueProvider;
    this.enhancementSlotProvider = enhancementSlotProvider;
  }

  @Override
  public LibraryIndexClusterFlushDriver get() {
    // Returns a new driver on every call. Java evaluates arguments left to right, so the providers
    // are asked in this order, and if one throws, the ones after it are never asked and no driver
    // is made.
    return newInstance(clusterCoordinatorProvider.get(), eventBusProvider.get(), thermalPolicyProvider.get(), postClusterPipelineProvider.get(), geocodingQueueProvider.get(), enhancementSlotProvider.get());
  }

  public static LibraryIndexClusterFlushDriver_Factory create(
      Provider<LibraryIndexClusterCoordinator> clusterCoordinatorProvider,
      Provider<LibraryIndexBatchEventBus> eventBusProvider,
      Provider<LibraryIndexThermalPolicy> thermalPolicyProvider,
      Provider<IndexBatchPostClusterPipeline> postClusterPipelineProvider,
      Provider<GeocodingQueue> geocodingQueueProvider,
      Provider<LibraryEnhancementSlot> enhancementSlotProvider) {
    return new LibraryIndexClusterFlushDriver_Factory(clusterCoordinatorProvider, eventBusProvider, thermalPolicyProvider, postClusterPipelineProvider, geocodingQueueProvider, enhancementSlotProvider);
  }

  /**
   * A direct path that skips the providers. Every parameter has a distinct type, so a swapped pair
   * in a call to the driver constructor would fail to compile rather than miswire.
   */
  public static LibraryIndexClusterFlushDriver newInstance(
      LibraryIndexClusterCoordinator clusterCoordinator, LibraryIndexBatchEventBus eventBus,
      LibraryIndexThermalPolicy thermalPolicy, IndexBatchPostClusterPipeline postClusterPipeline,
      GeocodingQueue geocodingQueue, LibraryEnhancementSlot enhancementSlot) {
    return new LibraryIndexClusterFlushDriver(clusterCoordinator, eventBus, thermalPolicy, postClusterPipeline, geocodingQueue, enhancementSlot);
  }
}
