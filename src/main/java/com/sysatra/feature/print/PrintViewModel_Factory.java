/*
 * Assembles PrintViewModel for Dagger from ten dependencies: the repository, the database, the
 * reconciliation service, the mock and history order stores, the badge store, the auth token
 * store, the print mark service, the in-app message store and an albums snapshot store. create()
 * only records the ten providers. get() resolves each one and forwards the results to newInstance,
 * which invokes the view model constructor. Nothing is cached here, so every get() builds a new
 * PrintViewModel.
 */
package com.sysatra.feature.print;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.database.PrintMarkService;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.InAppMessageStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.albums.AlbumsDerivedSnapshotStore;
import com.sysatra.feature.common.PrintingBadgeStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PrintViewModel_Factory implements Factory<PrintViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * The view model gets the reconciliation service through this provider and also gets the
   * database, repository, print mark service and badge store directly. The service and the view
   * model may therefore hold the same instances of those, or separate ones, depending on how the
   * providers are scoped.
   */
  private final Provider<PrintOrderReconciliationService> reconciliationServiceProvider;

  private final Provider<PrintMockOrderStore> mockOrderStoreProvider;

  private final Provider<PrintingBadgeStore> printingBadgeStoreProvider;

  private final Provider<PrintOrderHistoryStore> orderHistoryStoreProvider;

  /**
   * Resolved only inside get(), so the auth token store is fetched when a view model is built.
   */
  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private final Provider<PrintMarkService> printMarkServiceProvider;

  private final Provider<InAppMessageStore> messageStoreProvider;

  private final Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider;

  /**
   * Private, so callers obtain the factory through create(), which must receive the providers in
   * this same order.
   */
  private PrintViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PrintOrderReconciliationService> reconciliationServiceProvider,
      Provider<PrintMockOrderStore> mockOrderStoreProvider,
      Provider<PrintingBadgeStore> printingBadgeStoreProvider,
      Provider<PrintOrderHistoryStore> orderHistoryStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<PrintMarkService> printMarkServiceProvider,
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.databaseProvider = databaseProvider;
    this.reconciliationServiceProvider = reconciliationServiceProvider;
    this.mockOrderStoreProvider = mockOrderStoreProvider;
    this.printingBadgeStoreProvider = printingBadgeStoreProvider;
    this.orderHistoryStoreProvider = orderHistoryStoreProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
    this.printMarkServiceProvider = printMarkServiceProvider;
    this.messageStoreProvider = messageStoreProvider;
    this.derivedSnapshotStoreProvider = derivedSnapshotStoreProvider;
  }

  @Override
  public PrintViewModel get() {
    // Every provider is resolved in parameter order on each call. Adding a dependency to the
    // PrintViewModel constructor means adding a field, a constructor parameter, a create()
    // parameter and an argument here, all in the same position.
    return newInstance(repositoryProvider.get(), databaseProvider.get(), reconciliationServiceProvider.get(), mockOrderStoreProvider.get(), printingBadgeStoreProvider.get(), orderHistoryStoreProvider.get(), authTokenStoreProvider.get(), printMarkServiceProvider.get(), messageStoreProvider.get(), derivedSnapshotStoreProvider.get());
  }

  public static PrintViewModel_Factory create(Provider<SysaTraRepository> repositoryProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PrintOrderReconciliationService> reconciliationServiceProvider,
      Provider<PrintMockOrderStore> mockOrderStoreProvider,
      Provider<PrintingBadgeStore> printingBadgeStoreProvider,
      Provider<PrintOrderHistoryStore> orderHistoryStoreProvider,
      Provider<AuthTokenStore> authTokenStoreProvider,
      Provider<PrintMarkService> printMarkServiceProvider,
      Provider<InAppMessageStore> messageStoreProvider,
      Provider<AlbumsDerivedSnapshotStore> derivedSnapshotStoreProvider) {
    return new PrintViewModel_Factory(repositoryProvider, databaseProvider, reconciliationServiceProvider, mockOrderStoreProvider, printingBadgeStoreProvider, orderHistoryStoreProvider, authTokenStoreProvider, printMarkServiceProvider, messageStoreProvider, derivedSnapshotStoreProvider);
  }

  /**
   * Skips the providers for callers that already hold all ten objects, and the argument order must
   * match the PrintViewModel constructor.
   */
  public static PrintViewModel newInstance(SysaTraRepository repository,
      SysaTraDatabase database, PrintOrderReconciliationService reconciliationService,
      PrintMockOrderStore mockOrderStore, PrintingBadgeStore printingBadgeStore,
      PrintOrderHistoryStore orderHistoryStore, AuthTokenStore authTokenStore,
      PrintMarkService printMarkService, InAppMessageStore messageStore,
      AlbumsDerivedSnapshotStore derivedSnapshotStore) {
    return new PrintViewModel(repository, database, reconciliationService, mockOrderStore, printingBadgeStore, orderHistoryStore, authTokenStore, printMarkService, messageStore, derivedSnapshotStore);
  }
}
