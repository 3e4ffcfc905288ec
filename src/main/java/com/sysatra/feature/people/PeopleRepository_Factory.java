/*
 * Assembles PeopleRepository from eight providers: the database, a naming pipeline, the
 * network-side SysaTraRepository, the cluster merge service, the unseen-person store, the
 * find-more service, the mutation epoch and the cover store. create only stores the providers.
 * Each get call resolves all eight and hands them to newInstance in constructor order. Several
 * other factories here take this repository as an input, including those for the snapshot store,
 * face review and tab badge.
 */
package com.sysatra.feature.people;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.PersonUnseenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PeopleRepository_Factory implements Factory<PeopleRepository> {
    private final Provider<SysaTraDatabase> databaseProvider;

    private final Provider<PersonNamingPipeline> namingPipelineProvider;

    private final Provider<SysaTraRepository> apiRepositoryProvider;

    private final Provider<ClusterMergeService> clusterMergeServiceProvider;

    private final Provider<PersonUnseenStore> unseenStoreProvider;

    private final Provider<PeopleFindMoreService> findMoreServiceProvider;

    private final Provider<PersonClusterMutationEpoch> mutationEpochProvider;

    private final Provider<PersonCoverStore> coverStoreProvider;

    private PeopleRepository_Factory(Provider<SysaTraDatabase> databaseProvider,
            Provider<PersonNamingPipeline> namingPipelineProvider,
            Provider<SysaTraRepository> apiRepositoryProvider,
            Provider<ClusterMergeService> clusterMergeServiceProvider,
            Provider<PersonUnseenStore> unseenStoreProvider,
            Provider<PeopleFindMoreService> findMoreServiceProvider,
            Provider<PersonClusterMutationEpoch> mutationEpochProvider,
            Provider<PersonCoverStore> coverStoreProvider) {
        this.databaseProvider = databaseProvider;
        this.namingPipelineProvider = namingPipelineProvider;
        this.apiRepositoryProvider = apiRepositoryProvider;
        this.clusterMergeServiceProvider = clusterMergeServiceProvider;
        this.unseenStoreProvider = unseenStoreProvider;
        this.findMoreServiceProvider = findMoreServiceProvider;
        this.mutationEpochProvider = mutationEpochProvider;
        this.coverStoreProvider = coverStoreProvider;
    }

    @Override
    public PeopleRepository get() {
        // All eight providers are read in the constructor's parameter order on every call.
        // ClusterMergeService and PeopleFindMoreService are built through their own factories, so
        // one repository request can also read the database provider again inside those factories.
        return newInstance(databaseProvider.get(), namingPipelineProvider.get(), apiRepositoryProvider.get(), clusterMergeServiceProvider.get(), unseenStoreProvider.get(), findMoreServiceProvider.get(), mutationEpochProvider.get(), coverStoreProvider.get());
    }

    /**
     * Creates a factory for {@link PeopleRepository}.
     */
    public static PeopleRepository_Factory create(Provider<SysaTraDatabase> databaseProvider,
            Provider<PersonNamingPipeline> namingPipelineProvider,
            Provider<SysaTraRepository> apiRepositoryProvider,
            Provider<ClusterMergeService> clusterMergeServiceProvider,
            Provider<PersonUnseenStore> unseenStoreProvider,
            Provider<PeopleFindMoreService> findMoreServiceProvider,
            Provider<PersonClusterMutationEpoch> mutationEpochProvider,
            Provider<PersonCoverStore> coverStoreProvider) {
        // The arguments are stored in order, and get later reads them in that same order. Swapping
        // two providers of different types would not compile.
        return new PeopleRepository_Factory(databaseProvider, namingPipelineProvider, apiRepositoryProvider, clusterMergeServiceProvider, unseenStoreProvider, findMoreServiceProvider, mutationEpochProvider, coverStoreProvider);
    }

    /**
     * Creates an instance of {@link PeopleRepository}.
     */
    public static PeopleRepository newInstance(SysaTraDatabase database,
            PersonNamingPipeline namingPipeline, SysaTraRepository apiRepository,
            ClusterMergeService clusterMergeService, PersonUnseenStore unseenStore,
            PeopleFindMoreService findMoreService, PersonClusterMutationEpoch mutationEpoch,
            PersonCoverStore coverStore) {
        // The mutation epoch is passed here and is also used by ClusterMergeService. Sharing one
        // epoch between them depends on how that type is bound, not on this factory.
        return new PeopleRepository(database, namingPipeline, apiRepository, clusterMergeService, unseenStore, findMoreService, mutationEpoch, coverStore);
    }
}
