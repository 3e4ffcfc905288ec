/*
 * Holds the fully qualified class name used as the lazy key for the key-set entry.
 */
package com.sysatra.feature.mosaic.ui;

public final class MosaicPreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
    @SuppressWarnings("unused")
    static MosaicPreviewViewModel keepFieldType;

    public static String lazyClassKeyName =
            "com.sysatra.feature.mosaic.ui.MosaicPreviewViewModel";
}
