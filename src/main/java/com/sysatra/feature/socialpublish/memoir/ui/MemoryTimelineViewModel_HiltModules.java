/*
 * Registers MemoryTimelineViewModel with Hilt: BindsModule binds it into the ViewModel map, and
 * KeyModule marks its class key as present in the key set.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MemoryTimelineViewModel_HiltModules {
  private MemoryTimelineViewModel_HiltModules() {
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MemoryTimelineViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MemoryTimelineViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Static, and the module's constructor is private, so Dagger calls this without ever creating
     * a KeyModule.
     */
    @Provides
    @IntoMap
    @LazyClassKey(MemoryTimelineViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
