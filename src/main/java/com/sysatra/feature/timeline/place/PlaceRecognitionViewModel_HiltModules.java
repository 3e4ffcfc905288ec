/*
 * Adds PlaceRecognitionViewModel to Hilt's view model maps. KeyModule puts its class key into the
 * key set, and BindsModule maps the same key to the injected instance as a ViewModel.
 */
package com.sysatra.feature.timeline.place;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PlaceRecognitionViewModel_HiltModules {
  private PlaceRecognitionViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the key's presence matters to Hilt. The returned true carries no further meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(PlaceRecognitionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binding the concrete type as ViewModel lets Hilt's view model factory find it by class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(PlaceRecognitionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PlaceRecognitionViewModel viewModel);
  }
}
