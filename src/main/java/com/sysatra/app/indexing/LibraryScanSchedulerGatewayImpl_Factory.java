/*
 * Supplies LibraryScanSchedulerGatewayImpl to Dagger by gathering four collaborators: the index
 * scheduler, the turbo scan controller, the reminder lifecycle and the enhancement slot. create
 * stores their providers, get resolves them in that order, and newInstance hands them to the
 * constructor. The gateway thus sits above LibraryScanReminderLifecycle, whose own factory in turn
 * depends on LibraryScanReminderScheduler.
 */
package com.sysatra.app.indexing;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryScanSchedulerGatewayImpl_Factory implements Factory<LibraryScanSchedulerGatewayImpl> {
  /**
   * This is the same LibraryIndexScheduler type that LibraryIndexWorker_Factory and
   * ModelPackAcquisition_Factory take; whether they share one instance depends on its binding.
   */
  private final Provider<LibraryIndexScheduler> schedulerProvider;

  private final Provider<TurboScanController> turboScanControllerProvider;

  private final Provider<LibraryScanReminderLifecycle> reminderLifecycleProvider;

  private final Provider<LibraryEnhancementSlot> enhancementSlotProvider;

  private LibraryScanSchedulerGatewayImpl_Factory(Provider<LibraryIndexScheduler> schedulerProvider,
      Provider<TurboScanController> turboScanControllerProvider,
      Provider<LibraryScanReminderLifecycle> reminderLifecycleProvider,
      Provider<LibraryEnhancementSlot> enhancementSlotProvider) {
    this.schedulerProvider = schedulerProvider;
    this.turboScanControllerProvider = turboScanControllerProvider;
    this.reminderLifecycleProvider = reminderLifecycleProvider;
    this.enhancementSlotProvider = enhancementSlotProvider;
  }

  @Override
  public LibraryScanSchedulerGatewayImpl get() {
    // All four providers run on each call, with no caching in this factory.
    return newInstance(schedulerProvider.get(), turboScanControllerProvider.get(), reminderLifecycleProvider.get(), enhancementSlotProvider.get());
  }

  public static LibraryScanSchedulerGatewayImpl_Factory create(
      Provider<LibraryIndexScheduler> schedulerProvider,
      Provider<TurboScanController> turboScanControllerProvider,
      Provider<LibraryScanReminderLifecycle> reminderLifecycleProvider,
      Provider<LibraryEnhancementSlot> enhancementSlotProvider) {
    return new LibraryScanSchedulerGatewayImpl_Factory(schedulerProvider, turboScanControllerProvider, reminderLifecycleProvider, enhancementSlotProvider);
  }

  /**
   * Builds the gateway from ready values, without providers.
   */
  public static LibraryScanSchedulerGatewayImpl newInstance(LibraryIndexScheduler scheduler,
      TurboScanController turboScanController,
      LibraryScanReminderLifecycle reminderLifecycle, LibraryEnhancementSlot enhancementSlot) {
    return new LibraryScanSchedulerGatewayImpl(scheduler, turboScanController, reminderLifecycle, enhancementSlot);
  }
}
