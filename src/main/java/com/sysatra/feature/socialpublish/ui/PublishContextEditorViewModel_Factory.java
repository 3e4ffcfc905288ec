/*
 * Builds PublishContextEditorViewModel instances for the dependency graph. create wraps four
 * providers in a new factory. Each get() call pulls one value from every provider, in constructor
 * order, and passes them through newInstance to the view model constructor. Callers can also use
 * newInstance directly with ready values, skipping the providers.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.feature.socialpublish.service.ActivePersonaStore;
import com.sysatra.feature.socialpublish.service.PersonaProductPhotoStore;
import com.sysatra.feature.socialpublish.service.PublishContextService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PublishContextEditorViewModel_Factory implements Factory<PublishContextEditorViewModel> {
  /**
   * Providers are stored unresolved, so making the factory fetches no service, store or database;
   * that happens only in get().
   */
  private final Provider<PublishContextService> publishContextServiceProvider;

  private final Provider<ActivePersonaStore> activePersonaStoreProvider;

  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<PersonaProductPhotoStore> productPhotoStoreProvider;

  /**
   * Private, so instances come only from create. The parameter order here, in create and in
   * newInstance must stay aligned, because each passes the four values by position.
   */
  private PublishContextEditorViewModel_Factory(
      Provider<PublishContextService> publishContextServiceProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PersonaProductPhotoStore> productPhotoStoreProvider) {
    this.publishContextServiceProvider = publishContextServiceProvider;
    this.activePersonaStoreProvider = activePersonaStoreProvider;
    this.databaseProvider = databaseProvider;
    this.productPhotoStoreProvider = productPhotoStoreProvider;
  }

  @Override
  public PublishContextEditorViewModel get() {
    // Each call yields a new view model, and the providers are asked left to right. Whether the
    // four dependencies are shared across calls is up to those providers.
    return newInstance(publishContextServiceProvider.get(), activePersonaStoreProvider.get(), databaseProvider.get(), productPhotoStoreProvider.get());
  }

  public static PublishContextEditorViewModel_Factory create(
      Provider<PublishContextService> publishContextServiceProvider,
      Provider<ActivePersonaStore> activePersonaStoreProvider,
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PersonaProductPhotoStore> productPhotoStoreProvider) {
    return new PublishContextEditorViewModel_Factory(publishContextServiceProvider, activePersonaStoreProvider, databaseProvider, productPhotoStoreProvider);
  }

  public static PublishContextEditorViewModel newInstance(
      PublishContextService publishContextService, ActivePersonaStore activePersonaStore,
      SysaTraDatabase database, PersonaProductPhotoStore productPhotoStore) {
    // Forwards the four arguments unchanged and in the same order.
    return new PublishContextEditorViewModel(publishContextService, activePersonaStore, database, productPhotoStore);
  }
}
