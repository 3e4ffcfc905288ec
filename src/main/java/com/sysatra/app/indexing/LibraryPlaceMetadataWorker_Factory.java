/*
 * Builds LibraryPlaceMetadataWorker from the runtime Context and WorkerParameters plus a
 * LibraryIndexService taken from a provider.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.Provider;

public final class LibraryPlaceMetadataWorker_Factory {
  private final Provider<LibraryIndexService> indexServiceProvider;

  private LibraryPlaceMetadataWorker_Factory(Provider<LibraryIndexService> indexServiceProvider) {
    this.indexServiceProvider = indexServiceProvider;
  }

  /**
   * Fetches the index service anew on each call, so every worker gets whatever instance the
   * binding yields at that moment.
   */
  public LibraryPlaceMetadataWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, indexServiceProvider.get());
  }

  public static LibraryPlaceMetadataWorker_Factory create(
      Provider<LibraryIndexService> indexServiceProvider) {
    return new LibraryPlaceMetadataWorker_Factory(indexServiceProvider);
  }

  /**
   * Builds a worker from ready values, without providers.
   */
  public static LibraryPlaceMetadataWorker newInstance(Context context,
      WorkerParameters workerParams, LibraryIndexService indexService) {
    return new LibraryPlaceMetadataWorker(context, workerParams, indexService);
  }
}
