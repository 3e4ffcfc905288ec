/*
 * Builds MemoryTimelineViewModel for injection. create stores four providers. Each get() resolves
 * the Context, timeline store, preferences store and override store in that order and passes them
 * to newInstance, so every call gives a new ViewModel.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import android.content.Context;

import com.sysatra.feature.socialpublish.memoir.data.CityRepresentativeOverrideStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoirPreferencesStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoryTimelineViewModel_Factory implements Factory<MemoryTimelineViewModel> {
  /**
   * Resolved on every get(); the factory does not cache it.
   */
  private final Provider<Context> contextProvider;

  private final Provider<MemoryTimelineStore> storeProvider;

  private final Provider<MemoirPreferencesStore> preferencesProvider;

  private final Provider<CityRepresentativeOverrideStore> overrideStoreProvider;

  /**
   * Private, so instances come only from create; no provider is called here.
   */
  private MemoryTimelineViewModel_Factory(Provider<Context> contextProvider,
      Provider<MemoryTimelineStore> storeProvider,
      Provider<MemoirPreferencesStore> preferencesProvider,
      Provider<CityRepresentativeOverrideStore> overrideStoreProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
    this.preferencesProvider = preferencesProvider;
    this.overrideStoreProvider = overrideStoreProvider;
  }

  @Override
  public MemoryTimelineViewModel get() {
    // If any provider throws, the ones after it are not called and no ViewModel is returned.
    return newInstance(contextProvider.get(), storeProvider.get(), preferencesProvider.get(), overrideStoreProvider.get());
  }

  public static MemoryTimelineViewModel_Factory create(Provider<Context> contextProvider,
      Provider<MemoryTimelineStore> storeProvider,
      Provider<MemoirPreferencesStore> preferencesProvider,
      Provider<CityRepresentativeOverrideStore> overrideStoreProvider) {
    return new MemoryTimelineViewModel_Factory(contextProvider, storeProvider, preferencesProvider, overrideStoreProvider);
  }

  /**
   * Parameter order must match the MemoryTimelineViewModel constructor. Callers that already hold
   * resolved dependencies can call this directly instead of get().
   */
  public static MemoryTimelineViewModel newInstance(Context context, MemoryTimelineStore store,
      MemoirPreferencesStore preferencesStore, CityRepresentativeOverrideStore overrideStore) {
    return new MemoryTimelineViewModel(context, store, preferencesStore, overrideStore);
  }
}
