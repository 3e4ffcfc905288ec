/*
 * Registers AlbumCloudSyncSettingsViewModel in Hilt's view model map. BindsModule binds the
 * injected instance as a ViewModel under the class key. KeyModule adds that key to the key set
 * paired with a constant true.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AlbumCloudSyncSettingsViewModel_HiltModules {
  private AlbumCloudSyncSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AlbumCloudSyncSettingsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AlbumCloudSyncSettingsViewModel viewmodel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AlbumCloudSyncSettingsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean itself is constant, so only the key distinguishes this entry.
      return true;
    }
  }
}
