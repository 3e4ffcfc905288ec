/*
 * Builds OriginalRequestThumbResolver objects from six injected providers. The constructor is
 * private, so wiring code obtains the factory through create. Each get() call reads one value from
 * every provider and passes them to newInstance, which calls the resolver constructor with the
 * same arguments in the same order. The factory keeps no resolver of its own, so every get() call
 * yields a new resolver, and any reuse has to come from whatever wraps this factory.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AlbumDetailSnapshotStore;
import com.sysatra.core.datastore.AlbumMembershipLocalStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Each field is a provider, not a value, so nothing is resolved until get() runs.
 */
public final class OriginalRequestThumbResolver_Factory implements Factory<OriginalRequestThumbResolver> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<AlbumMembershipLocalStore> membershipStoreProvider;

  private final Provider<AlbumDetailSnapshotStore> snapshotStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<OriginalAssetExporter> originalAssetExporterProvider;

  private OriginalRequestThumbResolver_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> snapshotStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<OriginalAssetExporter> originalAssetExporterProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.membershipStoreProvider = membershipStoreProvider;
    this.snapshotStoreProvider = snapshotStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.originalAssetExporterProvider = originalAssetExporterProvider;
  }

  @Override
  public OriginalRequestThumbResolver get() {
    // Every provider is asked again on each call, so a provider that does not cache its value
    // hands this resolver fresh dependencies.
    return newInstance(contextProvider.get(), databaseProvider.get(), membershipStoreProvider.get(), snapshotStoreProvider.get(), repositoryProvider.get(), originalAssetExporterProvider.get());
  }

  /**
   * The only public way to build this factory. It stores the given providers without calling any
   * of them.
   */
  public static OriginalRequestThumbResolver_Factory create(
      Provider<Context> contextProvider, Provider<SysaTraDatabase> databaseProvider,
      Provider<AlbumMembershipLocalStore> membershipStoreProvider,
      Provider<AlbumDetailSnapshotStore> snapshotStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<OriginalAssetExporter> originalAssetExporterProvider) {
    return new OriginalRequestThumbResolver_Factory(contextProvider, databaseProvider, membershipStoreProvider, snapshotStoreProvider, repositoryProvider, originalAssetExporterProvider);
  }

  /**
   * Lets callers that already hold the six dependencies build a resolver without going through
   * providers.
   */
  public static OriginalRequestThumbResolver newInstance(Context context, SysaTraDatabase database,
      AlbumMembershipLocalStore membershipStore, AlbumDetailSnapshotStore snapshotStore,
      SysaTraRepository repository, OriginalAssetExporter originalAssetExporter) {
    return new OriginalRequestThumbResolver(context, database, membershipStore, snapshotStore, repository, originalAssetExporter);
  }
}
