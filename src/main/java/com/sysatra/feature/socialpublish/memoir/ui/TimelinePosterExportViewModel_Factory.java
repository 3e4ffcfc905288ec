/*
 * Builds TimelinePosterExportViewModel from a poster exporter, the timeline store and the memoir
 * preferences. create captures the three providers. get resolves each provider once per call and
 * passes the values to newInstance in constructor order, and newInstance constructs a new view
 * model every time.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import com.sysatra.feature.socialpublish.memoir.data.MemoirPreferencesStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class TimelinePosterExportViewModel_Factory implements Factory<TimelinePosterExportViewModel> {
  private final Provider<TimelinePosterExporter> exporterProvider;

  private final Provider<MemoryTimelineStore> storeProvider;

  private final Provider<MemoirPreferencesStore> preferencesProvider;

  // Private, so the factory is built only through create; the providers stay unresolved until get.
  private TimelinePosterExportViewModel_Factory(Provider<TimelinePosterExporter> exporterProvider,
      Provider<MemoryTimelineStore> storeProvider,
      Provider<MemoirPreferencesStore> preferencesProvider) {
    this.exporterProvider = exporterProvider;
    this.storeProvider = storeProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public TimelinePosterExportViewModel get() {
    // Each call returns a new view model; the order exporter, store, preferences must match
    // newInstance.
    return newInstance(exporterProvider.get(), storeProvider.get(), preferencesProvider.get());
  }

  public static TimelinePosterExportViewModel_Factory create(
      Provider<TimelinePosterExporter> exporterProvider,
      Provider<MemoryTimelineStore> storeProvider,
      Provider<MemoirPreferencesStore> preferencesProvider) {
    return new TimelinePosterExportViewModel_Factory(exporterProvider, storeProvider, preferencesProvider);
  }

  // Lets a caller that already holds the three dependencies build the view model without
  // providers.
  public static TimelinePosterExportViewModel newInstance(TimelinePosterExporter exporter,
      MemoryTimelineStore store, MemoirPreferencesStore preferences) {
    return new TimelinePosterExportViewModel(exporter, store, preferences);
  }
}
