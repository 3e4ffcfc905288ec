/*
 * Supplies MemoirLongformOrchestrator objects to Dagger from a caption client, a cloud vision
 * image encoder and a job recovery store. create holds the three providers. get resolves them and
 * passes the values through newInstance to the constructor, building a new orchestrator per call.
 */
package com.sysatra.feature.socialpublish.memoir.service;

import com.sysatra.feature.socialpublish.service.CloudVisionImageEncoder;
import com.sysatra.feature.socialpublish.service.LongformJobRecoveryStore;
import com.sysatra.feature.socialpublish.service.SocialCaptionClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirLongformOrchestrator_Factory implements Factory<MemoirLongformOrchestrator> {
  private final Provider<SocialCaptionClient> captionClientProvider;

  private final Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider;

  private final Provider<LongformJobRecoveryStore> recoveryStoreProvider;

  private MemoirLongformOrchestrator_Factory(Provider<SocialCaptionClient> captionClientProvider,
      Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider,
      Provider<LongformJobRecoveryStore> recoveryStoreProvider) {
    this.captionClientProvider = captionClientProvider;
    this.cloudVisionImageEncoderProvider = cloudVisionImageEncoderProvider;
    this.recoveryStoreProvider = recoveryStoreProvider;
  }

  @Override
  public MemoirLongformOrchestrator get() {
    // The recovery store resolved here is a separate lookup from the one
    // MemoirGenerationViewModel_Factory makes. Whether both lookups return the same object depends
    // on how the store is bound, not on this class.
    return newInstance(captionClientProvider.get(), cloudVisionImageEncoderProvider.get(), recoveryStoreProvider.get());
  }

  public static MemoirLongformOrchestrator_Factory create(
      Provider<SocialCaptionClient> captionClientProvider,
      Provider<CloudVisionImageEncoder> cloudVisionImageEncoderProvider,
      Provider<LongformJobRecoveryStore> recoveryStoreProvider) {
    return new MemoirLongformOrchestrator_Factory(captionClientProvider, cloudVisionImageEncoderProvider, recoveryStoreProvider);
  }

  /**
   * Can be called directly with the three values, bypassing the providers, and returns a new
   * orchestrator each time.
   */
  public static MemoirLongformOrchestrator newInstance(SocialCaptionClient captionClient,
      CloudVisionImageEncoder cloudVisionImageEncoder, LongformJobRecoveryStore recoveryStore) {
    return new MemoirLongformOrchestrator(captionClient, cloudVisionImageEncoder, recoveryStore);
  }
}
