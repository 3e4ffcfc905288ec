/*
 * Registers LibraryScanSettingsViewModel with Hilt's view model maps. BindsModule maps the class
 * key to the view model instance, and KeyModule adds the same class key to the key set with the
 * value true.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LibraryScanSettingsViewModel_HiltModules {
  private LibraryScanSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds creates no new object: the ViewModel entry is the injected
     * LibraryScanSettingsViewModel itself.
     */
    @Binds
    @IntoMap
    @LazyClassKey(LibraryScanSettingsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(LibraryScanSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LibraryScanSettingsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
