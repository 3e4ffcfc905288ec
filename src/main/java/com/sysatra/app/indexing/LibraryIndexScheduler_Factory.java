/*
 * Builds LibraryIndexScheduler instances for Dagger from ten providers. These cover the Android
 * Context, media store and database access, the index state and scan progress stores,
 * LibraryIndexService, LibraryIndexJobReader, the timeline repository, the geocoding queue and
 * model pack acquisition. create keeps the providers as given, and get() resolves all ten and
 * passes them through newInstance to the scheduler's constructor. The scheduler therefore sits
 * above both the service and the job reader, and the priority worker's factory in turn takes a
 * provider of the scheduler.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.LibraryIndexStateStore;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.timeline.GeocodingQueue;
import com.sysatra.feature.timeline.MediaStoreRepository;
import com.sysatra.feature.timeline.TimelineRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Holding providers rather than values means building this factory does not build the service, the
 * reader or any other dependency.
 */
public final class LibraryIndexScheduler_Factory implements Factory<LibraryIndexScheduler> {
  private final Provider<Context> contextProvider;

  private final Provider<MediaStoreRepository> mediaStoreRepositoryProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<LibraryIndexStateStore> indexStateStoreProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<LibraryIndexService> libraryIndexServiceProvider;

  private final Provider<LibraryIndexJobReader> jobReaderProvider;

  private final Provider<TimelineRepository> timelineRepositoryProvider;

  private final Provider<GeocodingQueue> geocodingQueueProvider;

  private final Provider<ModelPackAcquisition> modelPackAcquisitionProvider;

  /**
   * Private and called only by create. It assigns the ten providers and resolves none of them.
   */
  private LibraryIndexScheduler_Factory(Provider<Context> contextProvider,
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryIndexService> libraryIndexServiceProvider,
      Provider<LibraryIndexJobReader> jobReaderProvider,
      Provider<TimelineRepository> timelineRepositoryProvider,
      Provider<GeocodingQueue> geocodingQueueProvider,
      Provider<ModelPackAcquisition> modelPackAcquisitionProvider) {
    this.contextProvider = contextProvider;
    this.mediaStoreRepositoryProvider = mediaStoreRepositoryProvider;
    this.databaseProvider = databaseProvider;
    this.indexStateStoreProvider = indexStateStoreProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.libraryIndexServiceProvider = libraryIndexServiceProvider;
    this.jobReaderProvider = jobReaderProvider;
    this.timelineRepositoryProvider = timelineRepositoryProvider;
    this.geocodingQueueProvider = geocodingQueueProvider;
    this.modelPackAcquisitionProvider = modelPackAcquisitionProvider;
  }

  @Override
  public LibraryIndexScheduler get() {
    // Every call returns a new scheduler. Arguments are evaluated left to right, so
    // LibraryIndexService is resolved before LibraryIndexJobReader. If the service's provider
    // throws, the reader, timeline, geocoding and model pack providers are never asked. Whether
    // the scheduler and the service share one reader depends on how the reader's provider is
    // scoped.
    return newInstance(contextProvider.get(), mediaStoreRepositoryProvider.get(), databaseProvider.get(), indexStateStoreProvider.get(), scanProgressStoreProvider.get(), libraryIndexServiceProvider.get(), jobReaderProvider.get(), timelineRepositoryProvider.get(), geocodingQueueProvider.get(), modelPackAcquisitionProvider.get());
  }

  /**
   * Entry point for wiring. It takes the providers in the same order as the constructor and
   * returns a new factory on each call.
   */
  public static LibraryIndexScheduler_Factory create(Provider<Context> contextProvider,
      Provider<MediaStoreRepository> mediaStoreRepositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryIndexStateStore> indexStateStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<LibraryIndexService> libraryIndexServiceProvider,
      Provider<LibraryIndexJobReader> jobReaderProvider,
      Provider<TimelineRepository> timelineRepositoryProvider,
      Provider<GeocodingQueue> geocodingQueueProvider,
      Provider<ModelPackAcquisition> modelPackAcquisitionProvider) {
    return new LibraryIndexScheduler_Factory(contextProvider, mediaStoreRepositoryProvider, databaseProvider, indexStateStoreProvider, scanProgressStoreProvider, libraryIndexServiceProvider, jobReaderProvider, timelineRepositoryProvider, geocodingQueueProvider, modelPackAcquisitionProvider);
  }

  /**
   * Bypasses the providers for callers that already hold the ten values. Each parameter type
   * appears once, so an argument out of place fails to compile.
   */
  public static LibraryIndexScheduler newInstance(Context context,
      MediaStoreRepository mediaStoreRepository, SysaTraDatabase database,
      LibraryIndexStateStore indexStateStore, LibraryScanProgressStore scanProgressStore,
      LibraryIndexService libraryIndexService, LibraryIndexJobReader jobReader,
      TimelineRepository timelineRepository, GeocodingQueue geocodingQueue,
      ModelPackAcquisition modelPackAcquisition) {
    return new LibraryIndexScheduler(context, mediaStoreRepository, database, indexStateStore, scanProgressStore, libraryIndexService, jobReader, timelineRepository, geocodingQueue, modelPackAcquisition);
  }
}
