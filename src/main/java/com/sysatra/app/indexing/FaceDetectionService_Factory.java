/*
 * Supplies FaceDetectionService objects for Dagger, each constructed around an SFaceEncoder
 * obtained from the injected provider when get() runs.
 */
package com.sysatra.app.indexing;

import com.sysatra.ml.mobilefacenet.SFaceEncoder;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FaceDetectionService_Factory implements Factory<FaceDetectionService> {
  private final Provider<SFaceEncoder> faceEncoderProvider;

  private FaceDetectionService_Factory(Provider<SFaceEncoder> faceEncoderProvider) {
    this.faceEncoderProvider = faceEncoderProvider;
  }

  @Override
  public FaceDetectionService get() {
    // Every call builds a new service. The encoder is shared across services only if its binding
    // returns the same object each time.
    return newInstance(faceEncoderProvider.get());
  }

  public static FaceDetectionService_Factory create(Provider<SFaceEncoder> faceEncoderProvider) {
    return new FaceDetectionService_Factory(faceEncoderProvider);
  }

  public static FaceDetectionService newInstance(SFaceEncoder faceEncoder) {
    return new FaceDetectionService(faceEncoder);
  }
}
