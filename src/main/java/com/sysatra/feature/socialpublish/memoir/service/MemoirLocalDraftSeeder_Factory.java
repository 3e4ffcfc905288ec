/*
 * Supplies MemoirLocalDraftSeeder objects to Dagger, built from a local draft store, a draft
 * binding store and a memoir generation store. The providers are fixed when create is called. Each
 * get call resolves all three and forwards them to newInstance, which calls the constructor.
 */
package com.sysatra.feature.socialpublish.memoir.service;

import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore;
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore;
import com.sysatra.feature.socialpublish.service.LongformLocalDraftStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirLocalDraftSeeder_Factory implements Factory<MemoirLocalDraftSeeder> {
  private final Provider<LongformLocalDraftStore> localDraftStoreProvider;

  private final Provider<LongformDraftLocalBindingStore> bindingStoreProvider;

  private final Provider<MemoirGenerationStore> generationStoreProvider;

  private MemoirLocalDraftSeeder_Factory(
      Provider<LongformLocalDraftStore> localDraftStoreProvider,
      Provider<LongformDraftLocalBindingStore> bindingStoreProvider,
      Provider<MemoirGenerationStore> generationStoreProvider) {
    this.localDraftStoreProvider = localDraftStoreProvider;
    this.bindingStoreProvider = bindingStoreProvider;
    this.generationStoreProvider = generationStoreProvider;
  }

  @Override
  public MemoirLocalDraftSeeder get() {
    // Resolves the local draft store first, then the binding store, then the generation store, and
    // returns a fresh seeder on every call. MemoirDraftHandoff takes a seeder of this type as its
    // first dependency.
    return newInstance(localDraftStoreProvider.get(), bindingStoreProvider.get(), generationStoreProvider.get());
  }

  public static MemoirLocalDraftSeeder_Factory create(
      Provider<LongformLocalDraftStore> localDraftStoreProvider,
      Provider<LongformDraftLocalBindingStore> bindingStoreProvider,
      Provider<MemoirGenerationStore> generationStoreProvider) {
    return new MemoirLocalDraftSeeder_Factory(localDraftStoreProvider, bindingStoreProvider, generationStoreProvider);
  }

  public static MemoirLocalDraftSeeder newInstance(LongformLocalDraftStore localDraftStore,
      LongformDraftLocalBindingStore bindingStore, MemoirGenerationStore generationStore) {
    return new MemoirLocalDraftSeeder(localDraftStore, bindingStore, generationStore);
  }
}
