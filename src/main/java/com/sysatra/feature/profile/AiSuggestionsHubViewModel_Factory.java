/*
 * Builds AiSuggestionsHubViewModel from six store providers. They cover album recommendations,
 * album lifecycle batches, album membership, derived album snapshots, auth tokens and profile
 * preferences. create() captures all six providers. get() resolves each one and forwards the
 * stores to newInstance(), which calls the constructor with the same arguments in the same order.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.ProfilePreferencesStore;
import com.sysatra.feature.albums.AlbumLifecycleBatchStore;
import com.sysatra.feature.albums.AlbumRecommendationStore;
import com.sysatra.feature.albums.AlbumsDerivedSnapshotStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AiSuggestionsHubViewModel_Factory implements Factory<AiSuggestionsHubViewModel> {
  /**
   * Each field holds a provider rather than a store, so a store is looked up only when get() runs,
   * not when the factory is built.
   */
  private final Provider<AlbumRecommendationStore> recommendationStoreProvider;

  private final Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<ProfilePreferencesStore> profilePreferencesProvider;

  /**
   * The constructor is private, so callers go through create(), which takes the providers in the
   * same order as these fields.
   */
  private AiSuggestionsHubViewModel_Factory(
      Provider<AlbumRecommendationStore> recommendationStoreProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<ProfilePreferencesStore> profilePreferencesProvider) {
    this.recommendationStoreProvider = recommendationStoreProvider;
    this.lifecycleBatchStoreProvider = lifecycleBatchStoreProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.derivedSnapshotStoreProvider = derivedSnapshotStoreProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.profilePreferencesProvider = profilePreferencesProvider;
  }

  @Override
  public AiSuggestionsHubViewModel get() {
    // Providers are resolved left to right, from the recommendation store to profile preferences.
    // If one get() throws, the later providers are never asked and no view model is built. Each
    // successful call builds a new view model.
    return newInstance(recommendationStoreProvider.get(), lifecycleBatchStoreProvider.get(), membershipStoreProvider.get(), derivedSnapshotStoreProvider.get(), authTokenStoreProvider.get(), profilePreferencesProvider.get());
  }

  public static AiSuggestionsHubViewModel_Factory create(
      Provider<AlbumRecommendationStore> recommendationStoreProvider,
      Provider<AlbumLifecycleBatchStore> lifecycleBatchStoreProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<ProfilePreferencesStore> profilePreferencesProvider) {
    return new AiSuggestionsHubViewModel_Factory(recommendationStoreProvider, lifecycleBatchStoreProvider, membershipStoreProvider, derivedSnapshotStoreProvider, authTokenStoreProvider, profilePreferencesProvider);
  }

  /**
   * Takes already resolved stores, so a caller that holds all six instances can skip the
   * providers. The parameter order matches both get() and the view model constructor.
   */
  public static AiSuggestionsHubViewModel newInstance(
      AlbumRecommendationStore recommendationStore,
      AlbumLifecycleBatchStore lifecycleBatchStore, AlbumMembershipLocalStore membershipStore,
      AlbumsDerivedSnapshotStore derivedSnapshotStore, AuthTokenStore authTokenStore,
      ProfilePreferencesStore profilePreferencesStore) {
    return new AiSuggestionsHubViewModel(recommendationStore, lifecycleBatchStore, membershipStore, derivedSnapshotStore, authTokenStore, profilePreferencesStore);
  }
}
