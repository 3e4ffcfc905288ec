/*
 * Builds LongformGroupingExtractService from an ArticleDraftClient and a CloudVisionImageEncoder,
 * the same client and encoder types the orchestrator factory takes. Both are held as providers and
 * resolved inside get(), client first, then passed through newInstance to the constructor.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformGroupingExtractService_Factory implements Factory<LongformGroupingExtractService> {
  private final Provider<ArticleDraftClient> clientProvider;

  private final Provider<CloudVisionImageEncoder> imageEncoderProvider;

  private LongformGroupingExtractService_Factory(Provider<ArticleDraftClient> clientProvider,
      Provider<CloudVisionImageEncoder> imageEncoderProvider) {
    this.clientProvider = clientProvider;
    this.imageEncoderProvider = imageEncoderProvider;
  }

  @Override
  public LongformGroupingExtractService get() {
    // The two parameter types differ, so reversing them would not compile.
    return newInstance(clientProvider.get(), imageEncoderProvider.get());
  }

  public static LongformGroupingExtractService_Factory create(
      Provider<ArticleDraftClient> clientProvider,
      Provider<CloudVisionImageEncoder> imageEncoderProvider) {
    return new LongformGroupingExtractService_Factory(clientProvider, imageEncoderProvider);
  }

  /**
   * Direct construction without providers.
   */
  public static LongformGroupingExtractService newInstance(ArticleDraftClient client,
      CloudVisionImageEncoder imageEncoder) {
    return new LongformGroupingExtractService(client, imageEncoder);
  }
}
