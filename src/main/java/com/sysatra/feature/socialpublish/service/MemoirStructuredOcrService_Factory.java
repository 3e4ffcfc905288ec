/*
 * Supplies MemoirStructuredOcrService objects to Dagger, constructing each one from the Context
 * that its single provider returns.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MemoirStructuredOcrService_Factory implements Factory<MemoirStructuredOcrService> {
  private final Provider<Context> contextProvider;

  private MemoirStructuredOcrService_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MemoirStructuredOcrService get() {
    // No instance is kept between calls, so two get calls yield two separate OCR services.
    return newInstance(contextProvider.get());
  }

  public static MemoirStructuredOcrService_Factory create(
      Provider<Context> contextProvider) {
    return new MemoirStructuredOcrService_Factory(contextProvider);
  }

  /**
   * Static shortcut for callers that already hold a Context.
   */
  public static MemoirStructuredOcrService newInstance(Context context) {
    return new MemoirStructuredOcrService(context);
  }
}
