/*
 * Builds a PersonCentroidCache from an Android Context, the network repository, the naming
 * pipeline and the token store. create captures one provider per dependency. Each get resolves all
 * four providers and passes them in order to newInstance, which returns a new cache. The factory
 * holds only the providers, so any sharing of the cache depends on how its binding is scoped.
 */
package com.sysatra.feature.people;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PersonCentroidCache_Factory implements Factory<PersonCentroidCache> {
  /**
   * Resolved on every get; which Context it yields, application or otherwise, depends on the
   * binding that supplies it.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  /**
   * The pipeline's own factory needs nine more dependencies, so resolving this provider can build
   * a sizeable object graph.
   */
  private final Provider<PersonNamingPipeline> namingPipelineProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private PersonCentroidCache_Factory(Provider<Context> contextProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<PersonNamingPipeline> namingPipelineProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.namingPipelineProvider = namingPipelineProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  /**
   * If any of the four providers throws, the failure propagates and no cache is constructed.
   */
  @Override
  public PersonCentroidCache get() {
    return newInstance(contextProvider.get(), repositoryProvider.get(), namingPipelineProvider.get(), tokenStoreProvider.get());
  }

  public static PersonCentroidCache_Factory create(Provider<Context> contextProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<PersonNamingPipeline> namingPipelineProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new PersonCentroidCache_Factory(contextProvider, repositoryProvider, namingPipelineProvider, tokenStoreProvider);
  }

  /**
   * Parameter order must match the PersonCentroidCache constructor; a change there means updating
   * this method, get and create together.
   */
  public static PersonCentroidCache newInstance(Context context, SysaTraRepository repository,
      PersonNamingPipeline namingPipeline, AuthTokenStore tokenStore) {
    return new PersonCentroidCache(context, repository, namingPipeline, tokenStore);
  }
}
