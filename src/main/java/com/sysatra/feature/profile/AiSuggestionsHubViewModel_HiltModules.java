/*
 * Registers AiSuggestionsHubViewModel in Hilt's view model maps. BindsModule is installed in
 * ViewModelComponent and maps the class key to the injected instance as a ViewModel. KeyModule is
 * installed in ActivityRetainedComponent and adds the same key to the key set.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AiSuggestionsHubViewModel_HiltModules {
  private AiSuggestionsHubViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AiSuggestionsHubViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AiSuggestionsHubViewModel viewmodel);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AiSuggestionsHubViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is always true, so presence of the class key is the only information this entry
      // carries.
      return true;
    }
  }
}
