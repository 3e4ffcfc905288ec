/*
 * Registers CaptionPublishHistoryDetailViewModel with Hilt's view model maps under a lazy class
 * key. BindsModule binds the view model into the map of ViewModel instances, and KeyModule adds
 * the same key to the key set with the value true.
 */
package com.sysatra.feature.socialpublish.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CaptionPublishHistoryDetailViewModel_HiltModules {
  private CaptionPublishHistoryDetailViewModel_HiltModules() {
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CaptionPublishHistoryDetailViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CaptionPublishHistoryDetailViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CaptionPublishHistoryDetailViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of the key matters; this value is always true.
      return true;
    }
  }
}
