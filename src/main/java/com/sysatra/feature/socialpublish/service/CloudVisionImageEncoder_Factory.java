/*
 * Creates CloudVisionImageEncoder objects from a ShareImageExporter; the encoder produced here is
 * in turn an input to the orchestrator, batch-context builder and grouping-extract factories in
 * this package. get() resolves the exporter at call time and delegates to newInstance.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.feature.shared.ShareImageExporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CloudVisionImageEncoder_Factory implements Factory<CloudVisionImageEncoder> {
  private final Provider<ShareImageExporter> shareImageExporterProvider;

  private CloudVisionImageEncoder_Factory(Provider<ShareImageExporter> shareImageExporterProvider) {
    this.shareImageExporterProvider = shareImageExporterProvider;
  }

  @Override
  public CloudVisionImageEncoder get() {
    return newInstance(shareImageExporterProvider.get());
  }

  public static CloudVisionImageEncoder_Factory create(
      Provider<ShareImageExporter> shareImageExporterProvider) {
    return new CloudVisionImageEncoder_Factory(shareImageExporterProvider);
  }

  /**
   * Static entry point for direct construction.
   */
  public static CloudVisionImageEncoder newInstance(ShareImageExporter shareImageExporter) {
    return new CloudVisionImageEncoder(shareImageExporter);
  }
}
