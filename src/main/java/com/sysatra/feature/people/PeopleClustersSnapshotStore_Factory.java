/*
 * Builds PeopleClustersSnapshotStore objects from a PeopleRepository provider and a
 * LibraryScanProgressStore provider. get resolves both on every call and passes them to
 * newInstance. FaceReviewViewModel and PeopleTabBadgeViewModel both take this store as an input.
 */
package com.sysatra.feature.people;

import com.sysatra.feature.common.LibraryScanProgressStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PeopleClustersSnapshotStore_Factory implements Factory<PeopleClustersSnapshotStore> {
    private final Provider<PeopleRepository> repositoryProvider;

    private final Provider<LibraryScanProgressStore> scanProgressStoreProvider;

    private PeopleClustersSnapshotStore_Factory(Provider<PeopleRepository> repositoryProvider,
            Provider<LibraryScanProgressStore> scanProgressStoreProvider) {
        this.repositoryProvider = repositoryProvider;
        this.scanProgressStoreProvider = scanProgressStoreProvider;
    }

    @Override
    public PeopleClustersSnapshotStore get() {
        // Two callers each get a fresh store here unless the provider bound for this type returns
        // a shared instance.
        return newInstance(repositoryProvider.get(), scanProgressStoreProvider.get());
    }

    /**
     * Creates a factory for {@link PeopleClustersSnapshotStore}.
     */
    public static PeopleClustersSnapshotStore_Factory create(
            Provider<PeopleRepository> repositoryProvider,
            Provider<LibraryScanProgressStore> scanProgressStoreProvider) {
        return new PeopleClustersSnapshotStore_Factory(repositoryProvider, scanProgressStoreProvider);
    }

    /**
     * Creates an instance of {@link PeopleClustersSnapshotStore}.
     */
    public static PeopleClustersSnapshotStore newInstance(PeopleRepository repository,
            LibraryScanProgressStore scanProgressStore) {
        // The repository comes first and the scan progress store second, matching the constructor.
        return new PeopleClustersSnapshotStore(repository, scanProgressStore);
    }
}
