/*
 * Holds the ViewModel's fully qualified class name as the string used for the lazy binding map
 * key.
 */
package com.sysatra.feature.mosaic.ui;

public final class MosaicPreviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
    @SuppressWarnings("unused")
    static MosaicPreviewViewModel keepFieldType;

    public static String lazyClassKeyName =
            "com.sysatra.feature.mosaic.ui.MosaicPreviewViewModel";
}
