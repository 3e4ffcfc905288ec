/*
 * Builds TimelinePosterExporter from an Android Context and a MediaStoreAlbumExporter. create
 * stores both providers. get resolves them on every call and passes them to newInstance, which
 * constructs a new exporter each time.
 */
package com.sysatra.feature.socialpublish.memoir.ui;

import android.content.Context;

import com.sysatra.feature.common.MediaStoreAlbumExporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class TimelinePosterExporter_Factory implements Factory<TimelinePosterExporter> {
  private final Provider<Context> contextProvider;

  private final Provider<MediaStoreAlbumExporter> albumExporterProvider;

  // Private, so the factory is built only through create; it keeps the providers unresolved.
  private TimelinePosterExporter_Factory(Provider<Context> contextProvider,
      Provider<MediaStoreAlbumExporter> albumExporterProvider) {
    this.contextProvider = contextProvider;
    this.albumExporterProvider = albumExporterProvider;
  }

  @Override
  public TimelinePosterExporter get() {
    // Uses whatever Context the bound provider returns; this factory makes no choice of context
    // type itself.
    return newInstance(contextProvider.get(), albumExporterProvider.get());
  }

  public static TimelinePosterExporter_Factory create(Provider<Context> contextProvider,
      Provider<MediaStoreAlbumExporter> albumExporterProvider) {
    return new TimelinePosterExporter_Factory(contextProvider, albumExporterProvider);
  }

  // Lets a caller build the exporter directly from ready-made dependencies, bypassing the
  // providers.
  public static TimelinePosterExporter newInstance(Context context,
      MediaStoreAlbumExporter albumExporter) {
    return new TimelinePosterExporter(context, albumExporter);
  }
}
