/*
 * Builds HiddenPeopleViewModel instances for Dagger from a single PeopleRepository provider. get
 * resolves the provider on each call and passes the result to newInstance, which wraps the
 * constructor.
 */
package com.sysatra.feature.profile;

import com.sysatra.feature.people.PeopleRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HiddenPeopleViewModel_Factory implements Factory<HiddenPeopleViewModel> {
  private final Provider<PeopleRepository> peopleRepositoryProvider;

  private HiddenPeopleViewModel_Factory(Provider<PeopleRepository> peopleRepositoryProvider) {
    this.peopleRepositoryProvider = peopleRepositoryProvider;
  }

  @Override
  public HiddenPeopleViewModel get() {
    // A new view model is constructed per call, and the provider decides whether the repository is
    // shared.
    return newInstance(peopleRepositoryProvider.get());
  }

  public static HiddenPeopleViewModel_Factory create(
      Provider<PeopleRepository> peopleRepositoryProvider) {
    return new HiddenPeopleViewModel_Factory(peopleRepositoryProvider);
  }

  public static HiddenPeopleViewModel newInstance(PeopleRepository peopleRepository) {
    return new HiddenPeopleViewModel(peopleRepository);
  }
}
