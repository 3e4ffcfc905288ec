/*
 * Registers TimelineMemoirGenerateBannerViewModel in Hilt's view model map. One module binds the
 * class as a ViewModel under a lazy class key, and the other adds the same key to the key set.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TimelineMemoirGenerateBannerViewModel_HiltModules {
  private TimelineMemoirGenerateBannerViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Uses Binds rather than Provides, so the map entry is the instance from the view model's own
     * constructor binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TimelineMemoirGenerateBannerViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TimelineMemoirGenerateBannerViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value true is only a marker; the key's presence in the set is what matters.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TimelineMemoirGenerateBannerViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
