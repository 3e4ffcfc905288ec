/*
 * Implements the assisted worker factory by forwarding each create call to
 * PersonCentroidRefreshWorker_Factory. That factory adds a PersonCentroidCache from its own
 * provider to the Context and WorkerParameters passed in here. The two static methods each wrap a
 * single implementation in a provider that returns that same object on every get.
 */
package com.sysatra.app.people;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class PersonCentroidRefreshWorker_AssistedFactory_Impl implements PersonCentroidRefreshWorker_AssistedFactory {
  private final PersonCentroidRefreshWorker_Factory delegateFactory;

  PersonCentroidRefreshWorker_AssistedFactory_Impl(PersonCentroidRefreshWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public PersonCentroidRefreshWorker create(Context context, WorkerParameters parameters) {
    // The caller supplies the context and parameters, and the delegate supplies the cache.
    return delegateFactory.get(context, parameters);
  }

  public static Provider<PersonCentroidRefreshWorker_AssistedFactory> create(
      PersonCentroidRefreshWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PersonCentroidRefreshWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Does the same as create above, but is typed as Dagger's internal Provider for callers that
   * expect that type.
   */
  public static dagger.internal.Provider<PersonCentroidRefreshWorker_AssistedFactory> createFactoryProvider(
      PersonCentroidRefreshWorker_Factory delegateFactory) {
    return InstanceFactory.create(new PersonCentroidRefreshWorker_AssistedFactory_Impl(delegateFactory));
  }
}
