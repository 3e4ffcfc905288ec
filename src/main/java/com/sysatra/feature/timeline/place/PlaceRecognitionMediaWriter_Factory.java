/*
 * Dagger factory for PlaceRecognitionMediaWriter, which needs a Context, the app database and the
 * timeline GeocodingQueue. create() stores the three providers, and each get() call resolves them
 * and builds a writer through newInstance. PlaceRecognitionViewModel_Factory takes a provider of
 * this writer as its last dependency.
 */
package com.sysatra.feature.timeline.place;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.timeline.GeocodingQueue;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlaceRecognitionMediaWriter_Factory implements Factory<PlaceRecognitionMediaWriter> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * GeocodingQueue lives in the parent timeline package, so the writer depends on timeline code as
   * well as on the place package.
   */
  private final Provider<GeocodingQueue> geocodingQueueProvider;

  private PlaceRecognitionMediaWriter_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<GeocodingQueue> geocodingQueueProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.geocodingQueueProvider = geocodingQueueProvider;
  }

  @Override
  public PlaceRecognitionMediaWriter get() {
    // Reads context, database and queue once each, in that order. A failure in any provider stops
    // the build before the constructor runs.
    return newInstance(contextProvider.get(), databaseProvider.get(), geocodingQueueProvider.get());
  }

  public static PlaceRecognitionMediaWriter_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<GeocodingQueue> geocodingQueueProvider) {
    return new PlaceRecognitionMediaWriter_Factory(contextProvider, databaseProvider, geocodingQueueProvider);
  }

  public static PlaceRecognitionMediaWriter newInstance(Context context, SysaTraDatabase database,
      GeocodingQueue geocodingQueue) {
    return new PlaceRecognitionMediaWriter(context, database, geocodingQueue);
  }
}
