/*
 * Creates PeopleTabBadgeViewModel objects from PeopleRepository, PeopleClustersSnapshotStore and
 * PersonUnseenStore providers. PeopleTabBadgeViewModel_HiltModules registers this ViewModel with
 * Hilt. get resolves every provider once per call and passes the values to newInstance. The unseen
 * store type is also one of PeopleRepository's inputs.
 */
package com.sysatra.feature.people;

import com.sysatra.core.datastore.PersonUnseenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PeopleTabBadgeViewModel_Factory implements Factory<PeopleTabBadgeViewModel> {
    private final Provider<PeopleRepository> repositoryProvider;

    private final Provider<PeopleClustersSnapshotStore> clustersSnapshotStoreProvider;

    private final Provider<PersonUnseenStore> unseenStoreProvider;

    private PeopleTabBadgeViewModel_Factory(Provider<PeopleRepository> repositoryProvider,
            Provider<PeopleClustersSnapshotStore> clustersSnapshotStoreProvider,
            Provider<PersonUnseenStore> unseenStoreProvider) {
        this.repositoryProvider = repositoryProvider;
        this.clustersSnapshotStoreProvider = clustersSnapshotStoreProvider;
        this.unseenStoreProvider = unseenStoreProvider;
    }

    @Override
    public PeopleTabBadgeViewModel get() {
        // All three providers are read again for each ViewModel that is built. The snapshot store
        // provider may in turn build a repository unless the repository is scoped.
        return newInstance(repositoryProvider.get(), clustersSnapshotStoreProvider.get(), unseenStoreProvider.get());
    }

    /**
     * Creates a factory for {@link PeopleTabBadgeViewModel}.
     */
    public static PeopleTabBadgeViewModel_Factory create(
            Provider<PeopleRepository> repositoryProvider,
            Provider<PeopleClustersSnapshotStore> clustersSnapshotStoreProvider,
            Provider<PersonUnseenStore> unseenStoreProvider) {
        return new PeopleTabBadgeViewModel_Factory(repositoryProvider, clustersSnapshotStoreProvider, unseenStoreProvider);
    }

    /**
     * Creates an instance of {@link PeopleTabBadgeViewModel}.
     */
    public static PeopleTabBadgeViewModel newInstance(PeopleRepository repository,
            PeopleClustersSnapshotStore clustersSnapshotStore, PersonUnseenStore unseenStore) {
        // The constructor order is repository, snapshot store and then unseen store.
        return new PeopleTabBadgeViewModel(repository, clustersSnapshotStore, unseenStore);
    }
}
