/*
 * Builds ProfileViewModel instances for Dagger from twelve stored providers, one per constructor
 * argument. The constructor is private, so create() is the only way to get a factory. Each get()
 * asks every provider for a value and passes the values to newInstance(), which calls the view
 * model constructor directly. Callers that already hold the dependencies can call newInstance()
 * themselves and skip the providers. The argument order in get(), newInstance() and the
 * ProfileViewModel constructor has to stay the same; adding or removing a dependency means
 * changing the fields, the constructor, create(), get() and newInstance() together.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.InAppMessageStore;
import com.sysatra.core.datastore.ProfilePreferencesStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.core.network.NetworkMonitor;
import com.sysatra.feature.common.BillingEntitlementCache;
import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.LibraryScanProgressStore;
import com.sysatra.feature.common.PlaceCoverageStore;
import com.sysatra.feature.shared.InboxPendingCountStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  /**
   * Providers are stored instead of resolved values, so each dependency is looked up only when
   * get() runs. Whether a provider hands back a shared object or a new one depends on how that
   * type is bound in the component, not on this class.
   */
  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<ProfilePreferencesStore> profilePreferencesProvider;

  private final Provider<InAppMessageStore> messageStoreProvider;

  private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  private final Provider<LibraryAnalysisPreferences> analysisPreferencesProvider;

  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  private final Provider<AlbumCloudSyncPreferenceStore> albumCloudSyncPreferenceStoreProvider;

  private final Provider<InboxPendingCountStore> inboxPendingCountStoreProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * Private so that instances come only through create(). Parameter order matches create() and
   * get().
   */
  private ProfileViewModel_Factory(Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider, Provider<SysaTraDatabase> databaseProvider,
      Provider<ProfilePreferencesStore> profilePreferencesProvider,
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<AlbumCloudSyncPreferenceStore> albumCloudSyncPreferenceStoreProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    // Providers are stored exactly as passed, with no null check. A null provider is accepted here
    // and only fails with a NullPointerException on the first get().
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.databaseProvider = databaseProvider;
    this.profilePreferencesProvider = profilePreferencesProvider;
    this.messageStoreProvider = messageStoreProvider;
    this.scanProgressStoreProvider = scanProgressStoreProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
    this.analysisPreferencesProvider = analysisPreferencesProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
    this.albumCloudSyncPreferenceStoreProvider = albumCloudSyncPreferenceStoreProvider;
    this.inboxPendingCountStoreProvider = inboxPendingCountStoreProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Every call builds a new ProfileViewModel and calls each provider once. Java evaluates
    // arguments left to right, so the dependencies are resolved in the listed order, from token
    // store to network monitor. If a provider throws, no view model is built.
    return newInstance(tokenStoreProvider.get(), repositoryProvider.get(), databaseProvider.get(), profilePreferencesProvider.get(), messageStoreProvider.get(), scanProgressStoreProvider.get(), placeCoverageStoreProvider.get(), analysisPreferencesProvider.get(), entitlementCacheProvider.get(), albumCloudSyncPreferenceStoreProvider.get(), inboxPendingCountStoreProvider.get(), networkMonitorProvider.get());
  }

  /**
   * Static entry point used when wiring the component. It only stores the twelve providers and
   * resolves none of them, so building the factory has no side effects on the dependencies.
   */
  public static ProfileViewModel_Factory create(Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider, Provider<SysaTraDatabase> databaseProvider,
      Provider<ProfilePreferencesStore> profilePreferencesProvider,
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<LibraryScanProgressStore> scanProgressStoreProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider,
      Provider<LibraryAnalysisPreferences> analysisPreferencesProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<AlbumCloudSyncPreferenceStore> albumCloudSyncPreferenceStoreProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    return new ProfileViewModel_Factory(tokenStoreProvider, repositoryProvider, databaseProvider, profilePreferencesProvider, messageStoreProvider, scanProgressStoreProvider, placeCoverageStoreProvider, analysisPreferencesProvider, entitlementCacheProvider, albumCloudSyncPreferenceStoreProvider, inboxPendingCountStoreProvider, networkMonitorProvider);
  }

  /**
   * Takes already-resolved dependencies and passes them straight to the ProfileViewModel
   * constructor in the same order. Tests or other code can build the view model here without any
   * providers.
   */
  public static ProfileViewModel newInstance(AuthTokenStore tokenStore,
      SysaTraRepository repository, SysaTraDatabase database,
      ProfilePreferencesStore profilePreferencesStore, InAppMessageStore messageStore,
      LibraryScanProgressStore scanProgressStore, PlaceCoverageStore placeCoverageStore,
      LibraryAnalysisPreferences analysisPreferences, BillingEntitlementCache entitlementCache,
      AlbumCloudSyncPreferenceStore albumCloudSyncPreferenceStore,
      InboxPendingCountStore inboxPendingCountStore, NetworkMonitor networkMonitor) {
    return new ProfileViewModel(tokenStore, repository, database, profilePreferencesStore, messageStore, scanProgressStore, placeCoverageStore, analysisPreferences, entitlementCache, albumCloudSyncPreferenceStore, inboxPendingCountStore, networkMonitor);
  }
}
