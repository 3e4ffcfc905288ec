/*
 * Dagger factory for PlaceRecognitionImageLoader, built from a Context and a ShareImageExporter
 * from the shared feature package. create() keeps both providers, and get() resolves them and
 * passes them to newInstance, which calls the constructor in the same order.
 */
package com.sysatra.feature.timeline.place;

import android.content.Context;

import com.sysatra.feature.shared.ShareImageExporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlaceRecognitionImageLoader_Factory implements Factory<PlaceRecognitionImageLoader> {
  private final Provider<Context> contextProvider;

  /**
   * ShareImageExporter is resolved only when get() runs, not when the factory is created.
   */
  private final Provider<ShareImageExporter> shareImageExporterProvider;

  private PlaceRecognitionImageLoader_Factory(Provider<Context> contextProvider,
      Provider<ShareImageExporter> shareImageExporterProvider) {
    this.contextProvider = contextProvider;
    this.shareImageExporterProvider = shareImageExporterProvider;
  }

  @Override
  public PlaceRecognitionImageLoader get() {
    // The Context is resolved first, then the exporter, matching the order of the constructor
    // parameters.
    return newInstance(contextProvider.get(), shareImageExporterProvider.get());
  }

  public static PlaceRecognitionImageLoader_Factory create(Provider<Context> contextProvider,
      Provider<ShareImageExporter> shareImageExporterProvider) {
    return new PlaceRecognitionImageLoader_Factory(contextProvider, shareImageExporterProvider);
  }

  public static PlaceRecognitionImageLoader newInstance(Context context,
      ShareImageExporter shareImageExporter) {
    return new PlaceRecognitionImageLoader(context, shareImageExporter);
  }
}
