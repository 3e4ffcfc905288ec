/*
 * Registers PeopleViewModel with Hilt's view model map. BindsModule puts the class into the
 * ViewModel map under a lazy class key. KeyModule adds a true marker under that same key to the
 * key set, so the two entries must stay in step.
 */
package com.sysatra.feature.people;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PeopleViewModel_HiltModules {
  private PeopleViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the concrete view model as ViewModel, keyed by class, so Hilt's map can produce it by
     * class lookup.
     */
    @Binds
    @IntoMap
    @LazyClassKey(PeopleViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PeopleViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * A value of true marks PeopleViewModel as present in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PeopleViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
