/*
 * Supplies the true key-set value for FaceReviewViewModel by delegating to KeyModule.provide. It
 * hands out one shared factory instance.
 */
package com.sysatra.feature.people;

import dagger.internal.Factory;

public final class FaceReviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
    @Override
    public Boolean get() {
        return provide();
    }

    public static FaceReviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
        // The shared instance comes from a holder class and is created on first use.
        return InstanceHolder.INSTANCE;
    }

    public static boolean provide() {
        return FaceReviewViewModel_HiltModules.KeyModule.provide();
    }

    private static final class InstanceHolder {
        static final FaceReviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FaceReviewViewModel_HiltModules_KeyModule_ProvideFactory();
    }
}
