/*
 * Wires a FaceContinuityPreparer from four injected providers: an Android Context, the
 * SysaTraDatabase, an SFaceEncoder and the FaceDetectionService. The factory holds only providers,
 * so nothing is built until get(), which resolves all four and hands them to newInstance.
 */
package com.sysatra.app.indexing;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.ml.mobilefacenet.SFaceEncoder;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FaceContinuityPreparer_Factory implements Factory<FaceContinuityPreparer> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SFaceEncoder> faceEncoderProvider;

  private final Provider<FaceDetectionService> faceDetectionServiceProvider;

  private FaceContinuityPreparer_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<SFaceEncoder> faceEncoderProvider,
      Provider<FaceDetectionService> faceDetectionServiceProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.faceEncoderProvider = faceEncoderProvider;
    this.faceDetectionServiceProvider = faceDetectionServiceProvider;
  }

  @Override
  public FaceContinuityPreparer get() {
    // FaceDetectionService also takes an SFaceEncoder through its own factory. Unless that binding
    // returns one shared object, the preparer and the service built by this call hold different
    // encoder objects.
    return newInstance(contextProvider.get(), databaseProvider.get(), faceEncoderProvider.get(), faceDetectionServiceProvider.get());
  }

  public static FaceContinuityPreparer_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider, Provider<SFaceEncoder> faceEncoderProvider,
      Provider<FaceDetectionService> faceDetectionServiceProvider) {
    return new FaceContinuityPreparer_Factory(contextProvider, databaseProvider, faceEncoderProvider, faceDetectionServiceProvider);
  }

  /**
   * Parameter order must match the FaceContinuityPreparer constructor. Keep get(), create() and
   * the private constructor in step when a dependency is added or removed.
   */
  public static FaceContinuityPreparer newInstance(Context context, SysaTraDatabase db,
      SFaceEncoder faceEncoder, FaceDetectionService faceDetectionService) {
    return new FaceContinuityPreparer(context, db, faceEncoder, faceDetectionService);
  }
}
