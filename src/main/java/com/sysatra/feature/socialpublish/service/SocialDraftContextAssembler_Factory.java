/*
 * Supplies SocialDraftContextAssembler objects, which draw on five dependencies: the database, the
 * recommendation service, the publish context service, the real context builder and the style
 * profile rebuild service. Two of these types are also built by factories in this document:
 * SocialPublishRecommendationService from a database and an event bus, and
 * StyleProfileRebuildService from a database and an active persona store. The factory only holds
 * providers. Every dependency is resolved, and a new assembler is built, on each get call.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.database.SysaTraDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SocialDraftContextAssembler_Factory implements Factory<SocialDraftContextAssembler> {
  private final Provider<SysaTraDatabase> databaseProvider;

  private final Provider<SocialPublishRecommendationService> recommendationServiceProvider;

  private final Provider<PublishContextService> publishContextServiceProvider;

  private final Provider<SocialCaptionRealContextBuilder> realContextBuilderProvider;

  private final Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider;

  private SocialDraftContextAssembler_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<SocialPublishRecommendationService> recommendationServiceProvider,
      Provider<PublishContextService> publishContextServiceProvider,
      Provider<SocialCaptionRealContextBuilder> realContextBuilderProvider,
      Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider) {
    this.databaseProvider = databaseProvider;
    this.recommendationServiceProvider = recommendationServiceProvider;
    this.publishContextServiceProvider = publishContextServiceProvider;
    this.realContextBuilderProvider = realContextBuilderProvider;
    this.styleProfileRebuildServiceProvider = styleProfileRebuildServiceProvider;
  }

  @Override
  public SocialDraftContextAssembler get() {
    // All five providers are read in argument order on every call, starting with the database. A
    // failure in any provider stops the build before the assembler constructor runs.
    return newInstance(databaseProvider.get(), recommendationServiceProvider.get(), publishContextServiceProvider.get(), realContextBuilderProvider.get(), styleProfileRebuildServiceProvider.get());
  }

  public static SocialDraftContextAssembler_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<SocialPublishRecommendationService> recommendationServiceProvider,
      Provider<PublishContextService> publishContextServiceProvider,
      Provider<SocialCaptionRealContextBuilder> realContextBuilderProvider,
      Provider<StyleProfileRebuildService> styleProfileRebuildServiceProvider) {
    // Providers are stored as given, without any check. A null provider is only noticed when get
    // calls it.
    return new SocialDraftContextAssembler_Factory(databaseProvider, recommendationServiceProvider, publishContextServiceProvider, realContextBuilderProvider, styleProfileRebuildServiceProvider);
  }

  public static SocialDraftContextAssembler newInstance(SysaTraDatabase database,
      SocialPublishRecommendationService recommendationService,
      PublishContextService publishContextService,
      SocialCaptionRealContextBuilder realContextBuilder,
      StyleProfileRebuildService styleProfileRebuildService) {
    // Takes ready objects, so callers can build an assembler without providers. The argument order
    // must match the constructor: database, recommendation service, publish context service, real
    // context builder, style profile rebuild service.
    return new SocialDraftContextAssembler(database, recommendationService, publishContextService, realContextBuilder, styleProfileRebuildService);
  }
}
