/*
 * Registers StylePersonaSettingsViewModel with Hilt's ViewModel support through two Dagger modules
 * that use the same lazy class key. BindsModule maps the key to the view model instance, and
 * KeyModule adds the key to the key set.
 */
package com.sysatra.feature.socialpublish.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StylePersonaSettingsViewModel_HiltModules {
  private StylePersonaSettingsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the concrete view model as ViewModel in the HiltViewModelMap, so the instance comes
     * from StylePersonaSettingsViewModel_Factory.
     */
    @Binds
    @IntoMap
    @LazyClassKey(StylePersonaSettingsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StylePersonaSettingsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; only the key matters for the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(StylePersonaSettingsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
