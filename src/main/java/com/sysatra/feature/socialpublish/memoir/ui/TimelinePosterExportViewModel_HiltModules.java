/*
 * Registers TimelinePosterExportViewModel in Hilt's view model map. The binds module maps its lazy
 * class key to the instance, and the key module adds that key to the key set.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TimelinePosterExportViewModel_HiltModules {
  private TimelinePosterExportViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds reuses the view model's constructor binding as the map value instead of supplying a
     * new provider.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TimelinePosterExportViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TimelinePosterExportViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the key matters here; true is a fixed marker value.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TimelinePosterExportViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
