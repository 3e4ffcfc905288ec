/*
 * Builds ClusterMergeService objects from a SysaTraDatabase provider and a
 * PersonClusterMutationEpoch provider. create stores the providers, and get resolves both and
 * passes them to newInstance in constructor order. PeopleRepository_Factory takes the resulting
 * service as one of its eight inputs.
 */
package com.sysatra.feature.people;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClusterMergeService_Factory implements Factory<ClusterMergeService> {
    private final Provider<SysaTraDatabase> databaseProvider;

    private final Provider<PersonClusterMutationEpoch> mutationEpochProvider;

    private ClusterMergeService_Factory(Provider<SysaTraDatabase> databaseProvider,
            Provider<PersonClusterMutationEpoch> mutationEpochProvider) {
        this.databaseProvider = databaseProvider;
        this.mutationEpochProvider = mutationEpochProvider;
    }

    @Override
    public ClusterMergeService get() {
        // The same epoch type also goes straight into PeopleRepository. Whether both receive one
        // shared epoch depends on how its provider is bound.
        return newInstance(databaseProvider.get(), mutationEpochProvider.get());
    }

    /**
     * Creates a factory for {@link ClusterMergeService}.
     */
    public static ClusterMergeService_Factory create(Provider<SysaTraDatabase> databaseProvider,
            Provider<PersonClusterMutationEpoch> mutationEpochProvider) {
        return new ClusterMergeService_Factory(databaseProvider, mutationEpochProvider);
    }

    /**
     * Creates an instance of {@link ClusterMergeService}.
     */
    public static ClusterMergeService newInstance(SysaTraDatabase database,
            PersonClusterMutationEpoch mutationEpoch) {
        return new ClusterMergeService(database, mutationEpoch);
    }
}
