/*
 * Builds PeopleShareOnboardingStore objects from one Android Context provider. get resolves the
 * Context and passes it to newInstance, which calls the constructor.
 */
package com.sysatra.feature.people;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PeopleShareOnboardingStore_Factory implements Factory<PeopleShareOnboardingStore> {
    private final Provider<Context> contextProvider;

    private PeopleShareOnboardingStore_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public PeopleShareOnboardingStore get() {
        // A new store is created on each call. Any reuse has to come from the binding that wraps
        // this factory.
        return newInstance(contextProvider.get());
    }

    /**
     * Creates a factory for {@link PeopleShareOnboardingStore}.
     */
    public static PeopleShareOnboardingStore_Factory create(Provider<Context> contextProvider) {
        return new PeopleShareOnboardingStore_Factory(contextProvider);
    }

    /**
     * Creates an instance of {@link PeopleShareOnboardingStore}.
     */
    public static PeopleShareOnboardingStore newInstance(Context context) {
        return new PeopleShareOnboardingStore(context);
    }
}
