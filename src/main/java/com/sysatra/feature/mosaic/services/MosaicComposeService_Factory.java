/*
 * Builds MosaicComposeService objects for dependency injection from three providers: an Android
 * Context, the SysaTraDatabase and a MosaicPhotoLoader. create only stores the providers. Each get
 * call reads one value from every provider and hands them to newInstance, which calls the
 * constructor.
 */
package com.sysatra.feature.mosaic.services;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MosaicComposeService_Factory implements Factory<MosaicComposeService> {
    private final Provider<Context> contextProvider;

    private final Provider<SysaTraDatabase> databaseProvider;

    private final Provider<MosaicPhotoLoader> photoLoaderProvider;

    private MosaicComposeService_Factory(Provider<Context> contextProvider,
            Provider<SysaTraDatabase> databaseProvider, Provider<MosaicPhotoLoader> photoLoaderProvider) {
        this.contextProvider = contextProvider;
        this.databaseProvider = databaseProvider;
        this.photoLoaderProvider = photoLoaderProvider;
    }

    @Override
    public MosaicComposeService get() {
        // All three providers are read again on every call. Whether the service gets a shared or a
        // new database or loader depends on how those providers are bound, not on this class.
        return newInstance(contextProvider.get(), databaseProvider.get(), photoLoaderProvider.get());
    }

    /**
     * Creates a factory for {@link MosaicComposeService}.
     */
    public static MosaicComposeService_Factory create(Provider<Context> contextProvider,
            Provider<SysaTraDatabase> databaseProvider, Provider<MosaicPhotoLoader> photoLoaderProvider) {
        return new MosaicComposeService_Factory(contextProvider, databaseProvider, photoLoaderProvider);
    }

    /**
     * Creates an instance of {@link MosaicComposeService}.
     */
    public static MosaicComposeService newInstance(Context context, SysaTraDatabase database,
            MosaicPhotoLoader photoLoader) {
        return new MosaicComposeService(context, database, photoLoader);
    }
}
