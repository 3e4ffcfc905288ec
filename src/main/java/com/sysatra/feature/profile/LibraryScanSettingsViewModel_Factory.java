/*
 * Supplies LibraryScanSettingsViewModel instances to Dagger by holding eight providers and
 * resolving all of them whenever get is called. create wraps the providers once. get then reads,
 * in this order, scan progress, place coverage, analysis preferences, the scheduler and reminder
 * gateways, the database, the organizing result probe and model resource status, and hands them to
 * newInstance. The probe is an injected dependency like the others, so the provider passed in
 * decides whether each view model gets its own probe. No view model is cached, so each get
 * produces a separate instance.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.LibraryScanReminderGateway;
import com.sysatra.feature.common.LibraryScanSchedulerGateway;
import com.sysatra.feature.common.ModelResourceStatusStore;
import com.sysatra.feature.common.PlaceCoverageStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryScanSettingsViewModel_Factory implements Factory<LibraryScanSettingsViewModel> {
  /**
   * Source of scan progress; it is the first argument to the view model constructor.
   */
  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  /**
   * Source of the scheduler gateway; it comes before the reminder gateway in both get and the
   * constructor.
   */
  private final Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider;

  private final Provider<LibraryScanReminderGateway> reminderGatewayProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * Source of the organizing result probe; a new probe is built per view model only if this
   * provider creates one on each call.
   */
  private final Provider<LibraryOrganizingResultProbe> organizingProbeProvider;

  /**
   * Source of model resource status; it is passed last to the constructor.
   */
  private final Provider<ModelResourceStatusStore> modelResourcesProvider;

  /**
   * Private, so the only way to get a factory is create.
   */
  private LibraryScanSettingsViewModel_Factory(
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider,
      Provider<LibraryScanReminderGateway> reminderGatewayProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryOrganizingResultProbe> organizingProbeProvider,
      Provider<ModelResourceStatusStore> modelResourcesProvider) {
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
    this.schedulerGatewayProvider = schedulerGatewayProvider;
    this.reminderGatewayProvider = reminderGatewayProvider;
    this.databaseProvider = databaseProvider;
    this.organizingProbeProvider = organizingProbeProvider;
    this.modelResourcesProvider = modelResourcesProvider;
  }

  /**
   * Resolves all eight providers eagerly at construction time, even ones the view model may use
   * only later. The order of arguments here has to match newInstance's parameter list one to one.
   */
  @Override
  public LibraryScanSettingsViewModel get() {
    return newInstance(scanProgressStoreProvider.get(), placeCoverageStoreProvider.get(), analysisPreferencesProvider.get(), schedulerGatewayProvider.get(), reminderGatewayProvider.get(), databaseProvider.get(), organizingProbeProvider.get(), modelResourcesProvider.get());
  }

  /**
   * Stores the providers without calling them, so building the factory triggers no database or
   * store creation.
   */
  public static LibraryScanSettingsViewModel_Factory create(
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<LibraryScanSchedulerGateway> schedulerGatewayProvider,
      Provider<LibraryScanReminderGateway> reminderGatewayProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<LibraryOrganizingResultProbe> organizingProbeProvider,
      Provider<ModelResourceStatusStore> modelResourcesProvider) {
    return new LibraryScanSettingsViewModel_Factory(scanProgressStoreProvider, placeCoverageStoreProvider, analysisPreferencesProvider, schedulerGatewayProvider, reminderGatewayProvider, databaseProvider, organizingProbeProvider, modelResourcesProvider);
  }

  /**
   * Constructs the view model straight from ready dependencies; get uses this path, and it also
   * works without any providers.
   */
  public static LibraryScanSettingsViewModel newInstance(
      LibraryScanProgressStore scanProgressStore, PlaceCoverageStore placeCoverageStore,
      LibraryAnalysisPreferences analysisPreferences,
      LibraryScanSchedulerGateway schedulerGateway, LibraryScanReminderGateway reminderGateway,
      SysaTraDatabase database, LibraryOrganizingResultProbe organizingResultProbe,
      ModelResourceStatusStore modelResourceStatusStore) {
    return new LibraryScanSettingsViewModel(scanProgressStore, placeCoverageStore, analysisPreferences, schedulerGateway, reminderGateway, database, organizingResultProbe, modelResourceStatusStore);
  }
}
