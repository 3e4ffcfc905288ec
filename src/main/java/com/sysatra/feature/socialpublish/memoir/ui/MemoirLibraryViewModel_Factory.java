/*
 * Builds MemoirLibraryViewModel for injection: create stores two providers, and each get()
 * resolves the generation store, then the timeline store, and passes both to newInstance, so every
 * call produces a new ViewModel.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore;
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirLibraryViewModel_Factory implements Factory<MemoirLibraryViewModel> {
  private final Provider<MemoirGenerationStore> storeProvider;

  private final Provider<MemoryTimelineStore> timelineStoreProvider;

  /**
   * Private, so create is the only way to get a factory.
   */
  private MemoirLibraryViewModel_Factory(Provider<MemoirGenerationStore> storeProvider,
      Provider<MemoryTimelineStore> timelineStoreProvider) {
    this.storeProvider = storeProvider;
    this.timelineStoreProvider = timelineStoreProvider;
  }

  @Override
  public MemoirLibraryViewModel get() {
    return newInstance(storeProvider.get(), timelineStoreProvider.get());
  }

  public static MemoirLibraryViewModel_Factory create(
      Provider<MemoirGenerationStore> storeProvider,
      Provider<MemoryTimelineStore> timelineStoreProvider) {
    return new MemoirLibraryViewModel_Factory(storeProvider, timelineStoreProvider);
  }

  /**
   * get() calls this, and it can also be called directly with stores that are already resolved.
   * Parameter order must match the MemoirLibraryViewModel constructor.
   */
  public static MemoirLibraryViewModel newInstance(MemoirGenerationStore store,
      MemoryTimelineStore timelineStore) {
    return new MemoirLibraryViewModel(store, timelineStore);
  }
}
