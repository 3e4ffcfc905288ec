/*
 * Supplies MemoirMaterialIngest objects to Dagger, building each one from the OCR service that its
 * single provider returns at the moment get is called.
 */
package com.sysatra.feature.socialpublish.service;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirMaterialIngest_Factory implements Factory<MemoirMaterialIngest> {
  private final Provider<MemoirStructuredOcrService> ocrServiceProvider;

  private MemoirMaterialIngest_Factory(Provider<MemoirStructuredOcrService> ocrServiceProvider) {
    this.ocrServiceProvider = ocrServiceProvider;
  }

  @Override
  public MemoirMaterialIngest get() {
    // Creates a new ingest object on every call. Whether the OCR service is shared depends on how
    // its provider is bound.
    return newInstance(ocrServiceProvider.get());
  }

  public static MemoirMaterialIngest_Factory create(
      Provider<MemoirStructuredOcrService> ocrServiceProvider) {
    return new MemoirMaterialIngest_Factory(ocrServiceProvider);
  }

  public static MemoirMaterialIngest newInstance(MemoirStructuredOcrService ocrService) {
    return new MemoirMaterialIngest(ocrService);
  }
}
