/*
 * Produces MosaicPreviewViewModel objects from three providers: a Context, the
 * MosaicComposeService and a MediaStoreAlbumExporter. Hilt finds this ViewModel through the map
 * entries declared in MosaicPreviewViewModel_HiltModules. get resolves each provider once per call
 * and builds the ViewModel through newInstance. The compose service can come from
 * MosaicComposeService_Factory, which brings in the database and the photo loader.
 */
package com.sysatra.feature.mosaic.ui;

import android.content.Context;

import com.sysatra.feature.common.MediaStoreAlbumExporter;
import com.sysatra.feature.mosaic.services.MosaicComposeService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MosaicPreviewViewModel_Factory implements Factory<MosaicPreviewViewModel> {
    private final Provider<Context> contextProvider;

    private final Provider<MosaicComposeService> composeServiceProvider;

    private final Provider<MediaStoreAlbumExporter> albumExporterProvider;

    private MosaicPreviewViewModel_Factory(Provider<Context> contextProvider,
            Provider<MosaicComposeService> composeServiceProvider,
            Provider<MediaStoreAlbumExporter> albumExporterProvider) {
        this.contextProvider = contextProvider;
        this.composeServiceProvider = composeServiceProvider;
        this.albumExporterProvider = albumExporterProvider;
    }

    @Override
    public MosaicPreviewViewModel get() {
        // Every ViewModel request reads all three providers again. The ViewModel store, not this
        // factory, decides whether an existing instance is reused.
        return newInstance(contextProvider.get(), composeServiceProvider.get(), albumExporterProvider.get());
    }

    /**
     * Creates a factory for {@link MosaicPreviewViewModel}.
     */
    public static MosaicPreviewViewModel_Factory create(Provider<Context> contextProvider,
            Provider<MosaicComposeService> composeServiceProvider,
            Provider<MediaStoreAlbumExporter> albumExporterProvider) {
        return new MosaicPreviewViewModel_Factory(contextProvider, composeServiceProvider, albumExporterProvider);
    }

    /**
     * Creates an instance of {@link MosaicPreviewViewModel}.
     */
    public static MosaicPreviewViewModel newInstance(Context context, MosaicComposeService composeService,
            MediaStoreAlbumExporter albumExporter) {
        // Calls the constructor directly, so it can also be used to build the ViewModel by hand
        // with explicit dependencies.
        return new MosaicPreviewViewModel(context, composeService, albumExporter);
    }
}
