/*
 * Dagger factory for PlaceRecognitionViewModel, which takes seven dependencies: the database, a
 * client and token store from the socialpublish and datastore packages, the network repository,
 * and three place helpers. The image loader, candidate finder and media writer it takes are the
 * types built by the other factories in this package, so resolving this view model may in turn
 * call their get() methods, depending on how they are bound. create() only stores providers, and
 * each get() builds a new view model.
 */
package com.sysatra.feature.timeline.place;

import com.sysatra.core.database.SysaTraDatabase;
import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.socialpublish.service.PlaceRecognitionClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlaceRecognitionViewModel_Factory implements Factory<PlaceRecognitionViewModel> {
  private final Provider<SysaTraDatabase> databaseProvider;

  /**
   * This provider, together with those at 396 and 398, supplies the place helper types that have
   * their own factories in this package.
   */
  private final Provider<PlaceRecognitionImageLoader> imageLoaderProvider;

  private final Provider<PlaceRecognitionClient> clientProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  /**
   * The candidate finder itself depends on NearbyPOISearchService, SysaTraRepository and
   * PlaceAddressGeocoder, so resolving it can pull in that whole chain.
   */
  private final Provider<PlaceRecognitionCandidateFinder> candidateFinderProvider;

  private final Provider<PlaceRecognitionMediaWriter> mediaWriterProvider;

  private PlaceRecognitionViewModel_Factory(Provider<SysaTraDatabase> databaseProvider,
      Provider<PlaceRecognitionImageLoader> imageLoaderProvider,
      Provider<PlaceRecognitionClient> clientProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<PlaceRecognitionCandidateFinder> candidateFinderProvider,
      Provider<PlaceRecognitionMediaWriter> mediaWriterProvider) {
    this.databaseProvider = databaseProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.clientProvider = clientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.candidateFinderProvider = candidateFinderProvider;
    this.mediaWriterProvider = mediaWriterProvider;
  }

  @Override
  public PlaceRecognitionViewModel get() {
    // Resolves all seven providers left to right, in constructor order, then constructs the view
    // model. A throwing provider aborts the call.
    return newInstance(databaseProvider.get(), imageLoaderProvider.get(), clientProvider.get(), tokenStoreProvider.get(), repositoryProvider.get(), candidateFinderProvider.get(), mediaWriterProvider.get());
  }

  public static PlaceRecognitionViewModel_Factory create(
      Provider<SysaTraDatabase> databaseProvider,
      Provider<PlaceRecognitionImageLoader> imageLoaderProvider,
      Provider<PlaceRecognitionClient> clientProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<PlaceRecognitionCandidateFinder> candidateFinderProvider,
      Provider<PlaceRecognitionMediaWriter> mediaWriterProvider) {
    return new PlaceRecognitionViewModel_Factory(databaseProvider, imageLoaderProvider, clientProvider, tokenStoreProvider, repositoryProvider, candidateFinderProvider, mediaWriterProvider);
  }

  public static PlaceRecognitionViewModel newInstance(SysaTraDatabase database,
      PlaceRecognitionImageLoader imageLoader, PlaceRecognitionClient client,
      AuthTokenStore tokenStore, SysaTraRepository repository,
      PlaceRecognitionCandidateFinder candidateFinder, PlaceRecognitionMediaWriter mediaWriter) {
    // The argument order must match the PlaceRecognitionViewModel constructor. Changing that
    // constructor means updating this method, get(), create() and the fields together.
    return new PlaceRecognitionViewModel(database, imageLoader, client, tokenStore, repository, candidateFinder, mediaWriter);
  }
}
