/*
 * Registers PublishMaterialLibraryViewModel with Hilt's view model maps under one class key.
 * BindsModule adds the instance as a ViewModel entry, and KeyModule adds a true marker to the key
 * set.
 */
package com.sysatra.feature.socialpublish.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PublishMaterialLibraryViewModel_HiltModules {
  private PublishMaterialLibraryViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PublishMaterialLibraryViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PublishMaterialLibraryViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PublishMaterialLibraryViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value itself is never meaningful; the entry signals that the key exists.
      return true;
    }
  }
}
