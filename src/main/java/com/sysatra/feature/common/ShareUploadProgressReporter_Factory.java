/*
 * Builds ShareUploadProgressReporter objects through Dagger's Factory interface from four
 * providers: ambient transfer status, in-flight store, failure ledger and stalled detector. create
 * only stores them, and get resolves all four on each call and passes them to newInstance, which
 * runs the reporter constructor.
 */
package com.sysatra.feature.common;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareUploadProgressReporter_Factory implements Factory<ShareUploadProgressReporter> {
  private final Provider<TransferAmbientStatus> ambientStatusProvider;

  private final Provider<ShareUploadInflightStore> inflightStoreProvider;

  private final Provider<ShareUploadFailureLedger> failureLedgerProvider;

  /**
   * Each provider here decides whether the reporter gets a shared or a fresh collaborator. For
   * example, if the in-flight store is unscoped, two reporters would not see the same in-flight
   * store.
   */
  private final Provider<ShareUploadStalledDetector> stalledDetectorProvider;

  private ShareUploadProgressReporter_Factory(
      Provider<TransferAmbientStatus> ambientStatusProvider,
      Provider<ShareUploadInflightStore> inflightStoreProvider,
      Provider<ShareUploadFailureLedger> failureLedgerProvider,
      Provider<ShareUploadStalledDetector> stalledDetectorProvider) {
    this.ambientStatusProvider = ambientStatusProvider;
    this.inflightStoreProvider = inflightStoreProvider;
    this.failureLedgerProvider = failureLedgerProvider;
    this.stalledDetectorProvider = stalledDetectorProvider;
  }

  @Override
  public ShareUploadProgressReporter get() {
    // The collaborators are resolved left to right in constructor order, and a new reporter is
    // made on each call.
    return newInstance(ambientStatusProvider.get(), inflightStoreProvider.get(), failureLedgerProvider.get(), stalledDetectorProvider.get());
  }

  public static ShareUploadProgressReporter_Factory create(
      Provider<TransferAmbientStatus> ambientStatusProvider,
      Provider<ShareUploadInflightStore> inflightStoreProvider,
      Provider<ShareUploadFailureLedger> failureLedgerProvider,
      Provider<ShareUploadStalledDetector> stalledDetectorProvider) {
    return new ShareUploadProgressReporter_Factory(ambientStatusProvider, inflightStoreProvider, failureLedgerProvider, stalledDetectorProvider);
  }

  /**
   * This calls the constructor directly, so the four arguments must stay in the constructor's
   * parameter order.
   */
  public static ShareUploadProgressReporter newInstance(TransferAmbientStatus ambientStatus,
      ShareUploadInflightStore inflightStore, ShareUploadFailureLedger failureLedger,
      ShareUploadStalledDetector stalledDetector) {
    return new ShareUploadProgressReporter(ambientStatus, inflightStore, failureLedger, stalledDetector);
  }
}
