/*
 * Supplies ModelPackAcquisition to Dagger from a Context, analysis preferences, the model pack
 * downloader, the model resource status store and the index scheduler. get resolves the first four
 * before construction, but it hands over the scheduler as its provider. ModelPackAcquisition
 * therefore decides when, and whether, to obtain the scheduler.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import com.sysatra.core.network.ModelPackDownloader;
import com.sysatra.feature.common.LibraryAnalysisPreferences;
import com.sysatra.feature.common.ModelResourceStatusStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ModelPackAcquisition_Factory implements Factory<ModelPackAcquisition> {
  private final Provider<Context> contextProvider;

  private final Provider<LibraryAnalysisPreferences> preferencesProvider;

  private final Provider<ModelPackDownloader> downloaderProvider;

  private final Provider<ModelResourceStatusStore> resourcesProvider;

  private final Provider<LibraryIndexScheduler> schedulerProvider;

  private ModelPackAcquisition_Factory(Provider<Context> contextProvider,
      Provider<LibraryAnalysisPreferences> preferencesProvider,
      Provider<ModelPackDownloader> downloaderProvider,
      Provider<ModelResourceStatusStore> resourcesProvider,
      Provider<LibraryIndexScheduler> schedulerProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.downloaderProvider = downloaderProvider;
    this.resourcesProvider = resourcesProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public ModelPackAcquisition get() {
    // schedulerProvider is passed without calling get. It is accepted because
    // dagger.internal.Provider is a javax.inject.Provider, and resolving LibraryIndexScheduler is
    // deferred until the acquisition asks for it.
    return newInstance(contextProvider.get(), preferencesProvider.get(), downloaderProvider.get(), resourcesProvider.get(), schedulerProvider);
  }

  public static ModelPackAcquisition_Factory create(Provider<Context> contextProvider,
      Provider<LibraryAnalysisPreferences> preferencesProvider,
      Provider<ModelPackDownloader> downloaderProvider,
      Provider<ModelResourceStatusStore> resourcesProvider,
      Provider<LibraryIndexScheduler> schedulerProvider) {
    return new ModelPackAcquisition_Factory(contextProvider, preferencesProvider, downloaderProvider, resourcesProvider, schedulerProvider);
  }

  /**
   * Takes the scheduler as a javax.inject.Provider, so direct callers must wrap an instance, for
   * example with a lambda, since Provider has a single get method.
   */
  public static ModelPackAcquisition newInstance(Context context,
      LibraryAnalysisPreferences preferences, ModelPackDownloader downloader,
      ModelResourceStatusStore resources,
      javax.inject.Provider<LibraryIndexScheduler> schedulerProvider) {
    return new ModelPackAcquisition(context, preferences, downloader, resources, schedulerProvider);
  }
}
