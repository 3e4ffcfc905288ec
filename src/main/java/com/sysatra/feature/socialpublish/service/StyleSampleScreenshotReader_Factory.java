/*
 * Supplies StyleSampleScreenshotReader objects from a MemoirStructuredOcrService and a
 * MemoirScreenshotCandidateStore. create keeps both providers, and get resolves them in that order
 * each time it builds a reader.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StyleSampleScreenshotReader_Factory implements Factory<StyleSampleScreenshotReader> {
  private final Provider<MemoirStructuredOcrService> ocrProvider;

  private final Provider<MemoirScreenshotCandidateStore> candidateStoreProvider;

  private StyleSampleScreenshotReader_Factory(Provider<MemoirStructuredOcrService> ocrProvider,
      Provider<MemoirScreenshotCandidateStore> candidateStoreProvider) {
    this.ocrProvider = ocrProvider;
    this.candidateStoreProvider = candidateStoreProvider;
  }

  @Override
  public StyleSampleScreenshotReader get() {
    // A new reader is built per call. Sharing of the OCR service or candidate store between
    // readers depends on the providers.
    return newInstance(ocrProvider.get(), candidateStoreProvider.get());
  }

  public static StyleSampleScreenshotReader_Factory create(
      Provider<MemoirStructuredOcrService> ocrProvider,
      Provider<MemoirScreenshotCandidateStore> candidateStoreProvider) {
    return new StyleSampleScreenshotReader_Factory(ocrProvider, candidateStoreProvider);
  }

  public static StyleSampleScreenshotReader newInstance(MemoirStructuredOcrService ocr,
      MemoirScreenshotCandidateStore candidateStore) {
    // Argument order matches the reader constructor: OCR service first, then candidate store.
    return new StyleSampleScreenshotReader(ocr, candidateStore);
  }
}
