/*
 * Creates PersonCentroidRefreshWorker instances from two sources of arguments: the Context and
 * WorkerParameters that the caller passes to get, and a PersonCentroidCache pulled from a Dagger
 * provider. It does not implement Factory, because its get needs those runtime arguments. The
 * assisted factory implementation calls it for each worker.
 */
package com.sysatra.app.people;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.sysatra.feature.people.PersonCentroidCache;

import dagger.internal.Provider;

public final class PersonCentroidRefreshWorker_Factory {
  private final Provider<PersonCentroidCache> centroidCacheProvider;

  private PersonCentroidRefreshWorker_Factory(Provider<PersonCentroidCache> centroidCacheProvider) {
    this.centroidCacheProvider = centroidCacheProvider;
  }

  public PersonCentroidRefreshWorker get(Context context, WorkerParameters workerParams) {
    // The cache provider is asked once per worker built, so whether workers share one cache
    // depends on that provider's scope.
    return newInstance(context, workerParams, centroidCacheProvider.get());
  }

  public static PersonCentroidRefreshWorker_Factory create(
      Provider<PersonCentroidCache> centroidCacheProvider) {
    return new PersonCentroidRefreshWorker_Factory(centroidCacheProvider);
  }

  public static PersonCentroidRefreshWorker newInstance(Context context,
      WorkerParameters workerParams, PersonCentroidCache centroidCache) {
    return new PersonCentroidRefreshWorker(context, workerParams, centroidCache);
  }
}
