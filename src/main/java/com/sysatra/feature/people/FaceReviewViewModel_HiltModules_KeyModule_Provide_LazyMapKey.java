/*
 * Holds the fully qualified class name used as the lazy key for the key-set entry.
 */
package com.sysatra.feature.people;

public final class FaceReviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
    @SuppressWarnings("unused")
    static FaceReviewViewModel keepFieldType;

    public static String lazyClassKeyName =
            "com.sysatra.feature.people.FaceReviewViewModel";
}
