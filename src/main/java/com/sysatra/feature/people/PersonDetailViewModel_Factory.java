/*
 * Builds a PersonDetailViewModel from a SavedStateHandle, the people repository, the naming
 * pipeline, the share onboarding store and the sort store. create captures one provider for each.
 * Each get resolves all five providers and passes the values in constructor order to newInstance,
 * which returns a new view model. The sort store comes from PersonDetailSortStore_Factory, which
 * builds a fresh store per call unless its binding is scoped.
 */
package com.sysatra.feature.people;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonDetailViewModel_Factory implements Factory<PersonDetailViewModel> {
  /**
   * Provided per view model through Hilt's view model component, so each PersonDetailViewModel
   * receives its own saved state.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<PeopleRepository> repositoryProvider;

  private final Provider<PersonNamingPipeline> namingPipelineProvider;

  private final Provider<PeopleShareOnboardingStore> shareOnboardingStoreProvider;

  /**
   * Resolved on each get; two detail screens share one sort store only if its binding is scoped.
   */
  private final Provider<PersonDetailSortStore> sortStoreProvider;

  private PersonDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<PeopleRepository> repositoryProvider,
      Provider<PersonNamingPipeline> namingPipelineProvider,
      Provider<PeopleShareOnboardingStore> shareOnboardingStoreProvider,
      Provider<PersonDetailSortStore> sortStoreProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.namingPipelineProvider = namingPipelineProvider;
    this.shareOnboardingStoreProvider = shareOnboardingStoreProvider;
    this.sortStoreProvider = sortStoreProvider;
  }

  /**
   * If any provider throws, the exception propagates and no view model is built.
   */
  @Override
  public PersonDetailViewModel get() {
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), namingPipelineProvider.get(), shareOnboardingStoreProvider.get(), sortStoreProvider.get());
  }

  public static PersonDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<PeopleRepository> repositoryProvider,
      Provider<PersonNamingPipeline> namingPipelineProvider,
      Provider<PeopleShareOnboardingStore> shareOnboardingStoreProvider,
      Provider<PersonDetailSortStore> sortStoreProvider) {
    return new PersonDetailViewModel_Factory(savedStateHandleProvider, repositoryProvider, namingPipelineProvider, shareOnboardingStoreProvider, sortStoreProvider);
  }

  /**
   * Parameter order mirrors the PersonDetailViewModel constructor; changing it requires matching
   * edits to get and create.
   */
  public static PersonDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      PeopleRepository repository, PersonNamingPipeline namingPipeline,
      PeopleShareOnboardingStore shareOnboardingStore, PersonDetailSortStore sortStore) {
    return new PersonDetailViewModel(savedStateHandle, repository, namingPipeline, shareOnboardingStore, sortStore);
  }
}
