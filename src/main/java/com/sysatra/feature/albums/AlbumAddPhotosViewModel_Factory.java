/*
 * Builds an AlbumAddPhotosViewModel from a SavedStateHandle, the database, the album membership
 * local store, an accessible media listing and an unindexed asset snapshot source. get() resolves
 * the five providers in constructor order on every call, so each call yields a new view model
 * holding whatever SavedStateHandle the provider returns at that moment. newInstance is the direct
 * path for callers that already hold the five objects.
 */
package com.sysatra.feature.albums;

import androidx.lifecycle.SavedStateHandle;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.feature.common.AccessibleMediaListing;
import com.sysatra.feature.shared.UnindexedAssetSnapshotSource;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumAddPhotosViewModel_Factory implements Factory<AlbumAddPhotosViewModel> {
  /**
   * The SavedStateHandle is requested only inside get(), so this factory never keeps a handle from
   * one build to the next.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AccessibleMediaListing> accessibleMediaListingProvider;

  private final Provider<UnindexedAssetSnapshotSource> unindexedSnapshotSourceProvider;

  private AlbumAddPhotosViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AccessibleMediaListing> accessibleMediaListingProvider,
      Provider<UnindexedAssetSnapshotSource> unindexedSnapshotSourceProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.databaseProvider = databaseProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.accessibleMediaListingProvider = accessibleMediaListingProvider;
    this.unindexedSnapshotSourceProvider = unindexedSnapshotSourceProvider;
  }

  @Override
  public AlbumAddPhotosViewModel get() {
    // The five providers are asked left to right, starting with the SavedStateHandle. If one
    // throws, the build stops before the later providers are called, and no view model is stored
    // in the factory.
    return newInstance(savedStateHandleProvider.get(), databaseProvider.get(), membershipStoreProvider.get(), accessibleMediaListingProvider.get(), unindexedSnapshotSourceProvider.get());
  }

  public static AlbumAddPhotosViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AccessibleMediaListing> accessibleMediaListingProvider,
      Provider<UnindexedAssetSnapshotSource> unindexedSnapshotSourceProvider) {
    return new AlbumAddPhotosViewModel_Factory(savedStateHandleProvider, databaseProvider, membershipStoreProvider, accessibleMediaListingProvider, unindexedSnapshotSourceProvider);
  }

  public static AlbumAddPhotosViewModel newInstance(SavedStateHandle savedStateHandle,
      SysaTraDatabase database, AlbumMembershipLocalStore membershipStore,
      AccessibleMediaListing accessibleMediaListing,
      UnindexedAssetSnapshotSource unindexedSnapshotSource) {
    return new AlbumAddPhotosViewModel(savedStateHandle, database, membershipStore, accessibleMediaListing, unindexedSnapshotSource);
  }
}
