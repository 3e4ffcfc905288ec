/*
 * Supplies LibraryScanReminderLifecycle to Dagger, built from the reminder scheduler plus the scan
 * progress store, the place coverage store and the analysis preferences;
 * LibraryIndexWorker_Factory also takes those last three types. create keeps the four providers,
 * get resolves them in declaration order, and newInstance passes them to the constructor. The
 * lifecycle is in turn a dependency of LibraryScanSchedulerGatewayImpl_Factory.
 */
package com.sysatra.app.indexing;

import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PlaceCoverageStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryScanReminderLifecycle_Factory implements Factory<LibraryScanReminderLifecycle> {
  /**
   * LibraryScanReminderScheduler_Factory builds this type from a Context and the reminder
   * preference.
   */
  private final Provider<LibraryScanReminderScheduler> reminderSchedulerProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  /**
   * Private; create is the only way in.
   */
  private LibraryScanReminderLifecycle_Factory(
      Provider<LibraryScanReminderScheduler> reminderSchedulerProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider) {
    this.reminderSchedulerProvider = reminderSchedulerProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
  }

  @Override
  public LibraryScanReminderLifecycle get() {
    // Resolves each provider once per call and constructs a new lifecycle every time.
    return newInstance(reminderSchedulerProvider.get(), scanProgressStoreProvider.get(), placeCoverageStoreProvider.get(), analysisPreferencesProvider.get());
  }

  public static LibraryScanReminderLifecycle_Factory create(
      Provider<LibraryScanReminderScheduler> reminderSchedulerProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider) {
    return new LibraryScanReminderLifecycle_Factory(reminderSchedulerProvider, scanProgressStoreProvider, placeCoverageStoreProvider, analysisPreferencesProvider);
  }

  /**
   * Builds the lifecycle directly from resolved values, in the constructor's parameter order.
   */
  public static LibraryScanReminderLifecycle newInstance(
      LibraryScanReminderScheduler reminderScheduler,
      LibraryScanProgressStore scanProgressStore, PlaceCoverageStore placeCoverageStore,
      LibraryAnalysisPreferences analysisPreferences) {
    return new LibraryScanReminderLifecycle(reminderScheduler, scanProgressStore, placeCoverageStore, analysisPreferences);
  }
}
