/*
 * Adds NotificationsCenterViewModel to Hilt's view model maps. BindsModule maps its class key to
 * the injected instance, and KeyModule puts the same key into the key set with the value true.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NotificationsCenterViewModel_HiltModules {
  private NotificationsCenterViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * An alias binding: the map entry is the injected view model cast to ViewModel, with no extra
     * construction.
     */
    @Binds
    @IntoMap
    @LazyClassKey(NotificationsCenterViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NotificationsCenterViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NotificationsCenterViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
