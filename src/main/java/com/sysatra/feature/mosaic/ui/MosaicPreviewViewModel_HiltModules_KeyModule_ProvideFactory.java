/*
 * Supplies the Boolean key-set entry for MosaicPreviewViewModel. It delegates to
 * KeyModule.provide, and only one factory instance is shared.
 */
package com.sysatra.feature.mosaic.ui;

import dagger.internal.Factory;

public final class MosaicPreviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
    @Override
    public Boolean get() {
        return provide();
    }

    public static MosaicPreviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
        // Returns the single instance, which is created when the holder class is first
        // initialised.
        return InstanceHolder.INSTANCE;
    }

    public static boolean provide() {
        return MosaicPreviewViewModel_HiltModules.KeyModule.provide();
    }

    private static final class InstanceHolder {
        static final MosaicPreviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MosaicPreviewViewModel_HiltModules_KeyModule_ProvideFactory();
    }
}
