/*
 * Builds StylePersonaSettingsViewModel from a persona service, a publish context service and a
 * persona sync service, each held behind a Provider. create stores the three providers. Each get
 * call resolves all three and passes them to newInstance, which calls the view model's constructor
 * with them in that same order.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.feature.socialpublish.service.PublishContextService;
import com.sysatra.feature.socialpublish.service.StylePersonaService;
import com.sysatra.feature.socialpublish.service.StylePersonaSyncService;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class StylePersonaSettingsViewModel_Factory implements Factory<StylePersonaSettingsViewModel> {
  // Providers are kept instead of resolved services, so each get call resolves them again
  // according to whatever scope their bindings have.
  private final Provider<StylePersonaService> stylePersonaServiceProvider;

  private final Provider<PublishContextService> publishContextServiceProvider;

  private final Provider<StylePersonaSyncService> stylePersonaSyncServiceProvider;

  private StylePersonaSettingsViewModel_Factory(
      Provider<StylePersonaService> stylePersonaServiceProvider,
      Provider<PublishContextService> publishContextServiceProvider,
      Provider<StylePersonaSyncService> stylePersonaSyncServiceProvider) {
    this.stylePersonaServiceProvider = stylePersonaServiceProvider;
    this.publishContextServiceProvider = publishContextServiceProvider;
    this.stylePersonaSyncServiceProvider = stylePersonaSyncServiceProvider;
  }

  // Resolves the providers in field order on every call, so each call constructs a new view model.
  // If any provider throws, the exception propagates and no instance is built.
  @Override
  public StylePersonaSettingsViewModel get() {
    return newInstance(stylePersonaServiceProvider.get(), publishContextServiceProvider.get(), stylePersonaSyncServiceProvider.get());
  }

  // The constructor is private, so this is the only way to obtain a factory. The providers are
  // stored without null checks.
  public static StylePersonaSettingsViewModel_Factory create(
      Provider<StylePersonaService> stylePersonaServiceProvider,
      Provider<PublishContextService> publishContextServiceProvider,
      Provider<StylePersonaSyncService> stylePersonaSyncServiceProvider) {
    return new StylePersonaSettingsViewModel_Factory(stylePersonaServiceProvider, publishContextServiceProvider, stylePersonaSyncServiceProvider);
  }

  // Builds the view model from services already in hand, without going through the providers. The
  // argument order must match the constructor.
  public static StylePersonaSettingsViewModel newInstance(StylePersonaService stylePersonaService,
      PublishContextService publishContextService,
      StylePersonaSyncService stylePersonaSyncService) {
    return new StylePersonaSettingsViewModel(stylePersonaService, publishContextService, stylePersonaSyncService);
  }
}
