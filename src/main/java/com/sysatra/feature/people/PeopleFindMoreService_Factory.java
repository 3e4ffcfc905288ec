/*
 * Builds PeopleFindMoreService objects from one SysaTraDatabase provider. get resolves it and
 * passes it to newInstance. PeopleRepository_Factory uses this service as an input.
 */
package com.sysatra.feature.people;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PeopleFindMoreService_Factory implements Factory<PeopleFindMoreService> {
    private final Provider<SysaTraDatabase> databaseProvider;

    private PeopleFindMoreService_Factory(Provider<SysaTraDatabase> databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    @Override
    public PeopleFindMoreService get() {
        // The database provider is read once per call, and this factory keeps no instance of its
        // own.
        return newInstance(databaseProvider.get());
    }

    /**
     * Creates a factory for {@link PeopleFindMoreService}.
     */
    public static PeopleFindMoreService_Factory create(Provider<SysaTraDatabase> databaseProvider) {
        return new PeopleFindMoreService_Factory(databaseProvider);
    }

    /**
     * Creates an instance of {@link PeopleFindMoreService}.
     */
    public static PeopleFindMoreService newInstance(SysaTraDatabase database) {
        return new PeopleFindMoreService(database);
    }
}
