/*
 * Registers PeopleTabBadgeViewModel with Hilt through a binding module and a key-set module, both
 * keyed lazily by the ViewModel class. The outer class only groups the two modules.
 */
package com.sysatra.feature.people;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PeopleTabBadgeViewModel_HiltModules {
    @Module
    @SuppressWarnings("deprecation")
    public abstract static class BindsModule {
        private BindsModule() {
        }

        /**
         * Adds the injected ViewModel to the HiltViewModelMap under a lazy class key, so it can be
         * looked up by class.
         */
        @Binds
        @IntoMap
        @LazyClassKey(PeopleTabBadgeViewModel.class)
        @HiltViewModelMap
        public abstract ViewModel binds(PeopleTabBadgeViewModel vm);
    }

    @Module
    @SuppressWarnings("deprecation")
    public static final class KeyModule {
        private KeyModule() {
        }

        /**
         * Provides true into the key set, which marks this ViewModel as one Hilt can inject.
         */
        @Provides
        @IntoMap
        @LazyClassKey(PeopleTabBadgeViewModel.class)
        @HiltViewModelMap.KeySet
        public static boolean provide() {
            return true;
        }
    }

    private PeopleTabBadgeViewModel_HiltModules() {
    }
}
