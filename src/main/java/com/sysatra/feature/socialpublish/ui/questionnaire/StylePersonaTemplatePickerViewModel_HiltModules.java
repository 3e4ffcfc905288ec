/*
 * Registers StylePersonaTemplatePickerViewModel with Hilt's view model lookup through two map
 * entries, both keyed by the same class. KeyModule adds a true marker to the key set. BindsModule
 * maps that key to the view model, exposed as a ViewModel.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StylePersonaTemplatePickerViewModel_HiltModules {
  private StylePersonaTemplatePickerViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StylePersonaTemplatePickerViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StylePersonaTemplatePickerViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StylePersonaTemplatePickerViewModel vm);
  }
}
