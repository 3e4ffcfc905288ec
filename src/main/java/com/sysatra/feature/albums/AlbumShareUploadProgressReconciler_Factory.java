/*
 * Creates AlbumShareUploadProgressReconciler objects for Dagger, each wired to the
 * AlbumsDerivedSnapshotStore that the injected provider returns when get is called.
 */
package com.sysatra.feature.albums;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumShareUploadProgressReconciler_Factory implements Factory<AlbumShareUploadProgressReconciler> {
  private final Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider;

  private AlbumShareUploadProgressReconciler_Factory(
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider) {
    this.derivedSnapshotStoreProvider = derivedSnapshotStoreProvider;
  }

  @Override
  public AlbumShareUploadProgressReconciler get() {
    // The snapshot store is looked up per call; if the provider returns one shared store, every
    // reconciler built here works against that same store.
    return newInstance(derivedSnapshotStoreProvider.get());
  }

  public static AlbumShareUploadProgressReconciler_Factory create(
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider) {
    return new AlbumShareUploadProgressReconciler_Factory(derivedSnapshotStoreProvider);
  }

  /**
   * Static construction path that takes the snapshot store directly instead of through a provider.
   */
  public static AlbumShareUploadProgressReconciler newInstance(
      AlbumsDerivedSnapshotStore derivedSnapshotStore) {
    return new AlbumShareUploadProgressReconciler(derivedSnapshotStore);
  }
}
