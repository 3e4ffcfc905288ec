/*
 * Supplies MosaicPhotoLoader objects for injection. The factory holds a Context provider and a
 * SysaTraDatabase provider, and get resolves both and passes them to newInstance in constructor
 * order. The loader built here is also one of the inputs that MosaicComposeService_Factory needs.
 */
package com.sysatra.feature.mosaic.services;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MosaicPhotoLoader_Factory implements Factory<MosaicPhotoLoader> {
    private final Provider<Context> contextProvider;

    private final Provider<SysaTraDatabase> databaseProvider;

    private MosaicPhotoLoader_Factory(Provider<Context> contextProvider,
            Provider<SysaTraDatabase> databaseProvider) {
        this.contextProvider = contextProvider;
        this.databaseProvider = databaseProvider;
    }

    @Override
    public MosaicPhotoLoader get() {
        // Both providers are read on each call, so this factory caches nothing itself.
        return newInstance(contextProvider.get(), databaseProvider.get());
    }

    /**
     * Creates a factory for {@link MosaicPhotoLoader}.
     */
    public static MosaicPhotoLoader_Factory create(Provider<Context> contextProvider,
            Provider<SysaTraDatabase> databaseProvider) {
        return new MosaicPhotoLoader_Factory(contextProvider, databaseProvider);
    }

    /**
     * Creates an instance of {@link MosaicPhotoLoader}.
     */
    public static MosaicPhotoLoader newInstance(Context context, SysaTraDatabase database) {
        return new MosaicPhotoLoader(context, database);
    }
}
