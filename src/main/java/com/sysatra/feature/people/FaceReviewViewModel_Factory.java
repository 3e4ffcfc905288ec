/*
 * Creates FaceReviewViewModel objects from three providers: PeopleRepository,
 * PeopleClustersSnapshotStore and FamilySharedPersonCatalog. The HiltModules classes for this
 * ViewModel register it in the Hilt ViewModel map. get resolves every provider once per call and
 * forwards the values to newInstance. The snapshot store itself also depends on PeopleRepository,
 * so building this ViewModel pulls in the repository's whole dependency graph.
 */
package com.sysatra.feature.people;

import com.sysatra.feature.shared.FamilySharedPersonCatalog;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FaceReviewViewModel_Factory implements Factory<FaceReviewViewModel> {
    private final Provider<PeopleRepository> repositoryProvider;

    private final Provider<PeopleClustersSnapshotStore> clustersSnapshotStoreProvider;

    private final Provider<FamilySharedPersonCatalog> familySharedCatalogProvider;

    private FaceReviewViewModel_Factory(Provider<PeopleRepository> repositoryProvider,
            Provider<PeopleClustersSnapshotStore> clustersSnapshotStoreProvider,
            Provider<FamilySharedPersonCatalog> familySharedCatalogProvider) {
        this.repositoryProvider = repositoryProvider;
        this.clustersSnapshotStoreProvider = clustersSnapshotStoreProvider;
        this.familySharedCatalogProvider = familySharedCatalogProvider;
    }

    @Override
    public FaceReviewViewModel get() {
        // Each request reads all three providers again. How many repository or store instances
        // exist depends on those providers' scopes.
        return newInstance(repositoryProvider.get(), clustersSnapshotStoreProvider.get(), familySharedCatalogProvider.get());
    }

    /**
     * Creates a factory for {@link FaceReviewViewModel}.
     */
    public static FaceReviewViewModel_Factory create(Provider<PeopleRepository> repositoryProvider,
            Provider<PeopleClustersSnapshotStore> clustersSnapshotStoreProvider,
            Provider<FamilySharedPersonCatalog> familySharedCatalogProvider) {
        return new FaceReviewViewModel_Factory(repositoryProvider, clustersSnapshotStoreProvider, familySharedCatalogProvider);
    }

    /**
     * Creates an instance of {@link FaceReviewViewModel}.
     */
    public static FaceReviewViewModel newInstance(PeopleRepository repository,
            PeopleClustersSnapshotStore clustersSnapshotStore,
            FamilySharedPersonCatalog familySharedCatalog) {
        // The parameter order here must match the ViewModel constructor exactly.
        return new FaceReviewViewModel(repository, clustersSnapshotStore, familySharedCatalog);
    }
}
