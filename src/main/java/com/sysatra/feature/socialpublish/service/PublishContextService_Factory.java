/*
 * Supplies PublishContextService objects to Dagger from five providers: a Context, the database,
 * an ActivePersonaStore, a StylePersonaSyncService and a PersonaProductPhotoStore. create captures
 * them, and each get call reads every provider once, in that order. It then passes the values to
 * newInstance, which calls the service's constructor with the same argument order.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PublishContextService_Factory implements Factory<PublishContextService> {
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<ActivePersonaStore> activePersonaStoreProvider;

  private final Provider<StylePersonaSyncService> syncServiceProvider;

  /**
   * Provider of the product photo store, whose own construction needs only the database.
   */
  private final Provider<PersonaProductPhotoStore> productPhotoStoreProvider;

  /**
   * Private, so create is the only way to obtain this factory.
   */
  private PublishContextService_Factory(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<StylePersonaSyncService> syncServiceProvider,
      Provider<PersonaProductPhotoStore> productPhotoStoreProvider) {
    this.contextProvider = contextProvider;
    this.databaseProvider = databaseProvider;
    this.activePersonaStoreProvider = activePersonaStoreProvider;
    this.syncServiceProvider = syncServiceProvider;
    this.productPhotoStoreProvider = productPhotoStoreProvider;
  }

  @Override
  public PublishContextService get() {
    // Arguments evaluate left to right, so the Context provider is asked first and the product
    // photo store provider last. If any provider throws, the providers after it are not called and
    // no service is built. Otherwise each call returns a separate service.
    return newInstance(contextProvider.get(), databaseProvider.get(), activePersonaStoreProvider.get(), syncServiceProvider.get(), productPhotoStoreProvider.get());
  }

  public static PublishContextService_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<StylePersonaSyncService> syncServiceProvider,
      Provider<PersonaProductPhotoStore> productPhotoStoreProvider) {
    return new PublishContextService_Factory(contextProvider, databaseProvider, activePersonaStoreProvider, syncServiceProvider, productPhotoStoreProvider);
  }

  /**
   * Static path for callers that already hold all five dependencies. It adds no checks before
   * calling the constructor.
   */
  public static PublishContextService newInstance(Context context, SysaTraDatabase database,
      ActivePersonaStore activePersonaStore, StylePersonaSyncService syncService,
      PersonaProductPhotoStore productPhotoStore) {
    return new PublishContextService(context, database, activePersonaStore, syncService, productPhotoStore);
  }
}
