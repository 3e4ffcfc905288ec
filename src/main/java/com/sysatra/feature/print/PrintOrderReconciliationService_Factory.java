/*
 * Builds PrintOrderReconciliationService for Dagger from four dependencies: a repository, the
 * database, a print mark service and a printing badge store. create() stores one provider per
 * dependency without resolving any of them. get() resolves all four at call time and passes them
 * to newInstance, which calls the service constructor directly.
 */
package com.sysatra.feature.print;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.database.PrintMarkService;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.common.PrintingBadgeStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PrintOrderReconciliationService_Factory implements Factory<PrintOrderReconciliationService> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<PrintMarkService> printMarkServiceProvider;

  private final Provider<PrintingBadgeStore> printingBadgeStoreProvider;

  /**
   * Private, so instances come only through create().
   */
  private PrintOrderReconciliationService_Factory(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PrintMarkService> printMarkServiceProvider,
      Provider<PrintingBadgeStore> printingBadgeStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.databaseProvider = databaseProvider;
    this.printMarkServiceProvider = printMarkServiceProvider;
    this.printingBadgeStoreProvider = printingBadgeStoreProvider;
  }

  @Override
  public PrintOrderReconciliationService get() {
    // Resolves each provider once per call, in constructor parameter order, so every get() yields
    // a new service built from whatever those providers return at that moment.
    return newInstance(repositoryProvider.get(), databaseProvider.get(), printMarkServiceProvider.get(), printingBadgeStoreProvider.get());
  }

  public static PrintOrderReconciliationService_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PrintMarkService> printMarkServiceProvider,
      Provider<PrintingBadgeStore> printingBadgeStoreProvider) {
    return new PrintOrderReconciliationService_Factory(repositoryProvider, databaseProvider, printMarkServiceProvider, printingBadgeStoreProvider);
  }

  /**
   * Takes objects that are already resolved and skips the providers.
   */
  public static PrintOrderReconciliationService newInstance(SysaTraRepository repository,
      SysaTraDatabase database, PrintMarkService printMarkService,
      PrintingBadgeStore printingBadgeStore) {
    return new PrintOrderReconciliationService(repository, database, printMarkService, printingBadgeStore);
  }
}
