/*
 * Creates ShareUploadAmbientLifecycle from a progress reporter, a pending counter and a failure
 * ledger. create stores the three providers, get resolves them afresh on each call, and
 * newInstance forwards the values in order to the constructor. The reporter and the ledger come
 * from the common feature package. The pending counter type belongs to this package and has its
 * own factory, ShareUploadPendingCounter_Factory.
 */
package com.sysatra.feature.shared;

import com.sysatra.feature.common.ShareUploadFailureLedger;
import com.sysatra.feature.common.ShareUploadProgressReporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareUploadAmbientLifecycle_Factory implements Factory<ShareUploadAmbientLifecycle> {
  private final Provider<ShareUploadProgressReporter> progressReporterProvider;

  private final Provider<ShareUploadPendingCounter> pendingCounterProvider;

  private final Provider<ShareUploadFailureLedger> failureLedgerProvider;

  private ShareUploadAmbientLifecycle_Factory(
      Provider<ShareUploadProgressReporter> progressReporterProvider,
      Provider<ShareUploadPendingCounter> pendingCounterProvider,
      Provider<ShareUploadFailureLedger> failureLedgerProvider) {
    this.progressReporterProvider = progressReporterProvider;
    this.pendingCounterProvider = pendingCounterProvider;
    this.failureLedgerProvider = failureLedgerProvider;
  }

  @Override
  public ShareUploadAmbientLifecycle get() {
    // Each get builds a new lifecycle object; whether the reporter, counter or ledger is shared
    // across instances depends on what their providers return.
    return newInstance(progressReporterProvider.get(), pendingCounterProvider.get(), failureLedgerProvider.get());
  }

  public static ShareUploadAmbientLifecycle_Factory create(
      Provider<ShareUploadProgressReporter> progressReporterProvider,
      Provider<ShareUploadPendingCounter> pendingCounterProvider,
      Provider<ShareUploadFailureLedger> failureLedgerProvider) {
    return new ShareUploadAmbientLifecycle_Factory(progressReporterProvider, pendingCounterProvider, failureLedgerProvider);
  }

  public static ShareUploadAmbientLifecycle newInstance(
      ShareUploadProgressReporter progressReporter, ShareUploadPendingCounter pendingCounter,
      ShareUploadFailureLedger failureLedger) {
    return new ShareUploadAmbientLifecycle(progressReporter, pendingCounter, failureLedger);
  }
}
