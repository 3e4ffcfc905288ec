/*
 * Registers PersonDetailViewModel with Hilt's view model map. BindsModule binds the class into the
 * ViewModel map under a lazy class key. KeyModule adds a true marker under that same key to the
 * key set, so both must name the same class.
 */
package com.sysatra.feature.people;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PersonDetailViewModel_HiltModules {
  private PersonDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Exposes the concrete view model as ViewModel so Hilt can look it up by class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(PersonDetailViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PersonDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Returns true to flag PersonDetailViewModel's key as present in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PersonDetailViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
