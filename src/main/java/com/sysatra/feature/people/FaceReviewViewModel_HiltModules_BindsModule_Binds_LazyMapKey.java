/*
 * Holds the ViewModel's fully qualified class name as the string form of the lazy binding map key.
 */
package com.sysatra.feature.people;

public final class FaceReviewViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
    @SuppressWarnings("unused")
    static FaceReviewViewModel keepFieldType;

    public static String lazyClassKeyName =
            "com.sysatra.feature.people.FaceReviewViewModel";
}
